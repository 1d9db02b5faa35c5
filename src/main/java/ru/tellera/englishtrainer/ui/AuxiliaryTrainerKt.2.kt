package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.tellera.englishtrainer.audio.TrainingSounds
import ru.tellera.englishtrainer.model.AuxiliaryQuestion

@Composable
internal fun cardReportDialogContent(
    question: AuxiliaryQuestion,
    userMessageId: String?,
    sending: Boolean,
    comment: String,
    onCommentChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            question.completed,
            color = Color(0xFF235F86),
            fontWeight = FontWeight.Bold,
        )
        // A null userMessageId means the report has not been sent yet, so the comment field is
        // offered. Once an id is present, the id is shown instead and no further edits are
        // possible.
        if (userMessageId == null) {
            Text("Карточка будет приложена к сообщению автоматически. При желании уточните, что кажется неверным.")
            // Locked while sending so the text cannot change under a request in progress.
            OutlinedTextField(
                value = comment,
                onValueChange = onCommentChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending,
                label = { Text("Комментарий разработчику (необязательно)") },
                minLines = 3,
                maxLines = 6,
            )
        } else {
            Text(userMessageId, color = Color(0xFF2D6C4B))
        }
    }
}

@Composable
internal fun cardReportActionButton(
    userMessageId: String?,
    sending: Boolean,
    onDismiss: () -> Unit,
    onSend: () -> Unit,
) {
    // Disabling Send while sending blocks a second submission from a double tap. The small spinner
    // sits beside the label rather than replacing it.
    if (userMessageId == null) {
        Button(
            enabled = !sending,
            onClick = onSend,
            content = {
                if (sending) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Отправить")
            },
        )
    } else {
        Button(onClick = onDismiss, content = { Text("Закрыть") })
    }
}

@Composable
internal fun cardReportTextButton(
    userMessageId: String?,
    onDismiss: () -> Unit,
    sending: Boolean,
) {
    // Cancel exists only before an id is known. After that, the confirm slot's Close button is the
    // only way out.
    if (userMessageId == null) {
        TextButton(onClick = onDismiss, enabled = !sending, content = { Text("Отмена") })
    }
}

private fun setTagsState(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun setIndexState(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setQuestionsState(state: MutableState<List<AuxiliaryQuestion>>, list: List<AuxiliaryQuestion>) {
    state.value = list
}

private fun setCountState(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setTextState(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFlagState(state: MutableState<Boolean>, b: Boolean) {
    state.value = b
}

private fun setAnswerState(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setInputState(state: MutableState<String>, s: String) {
    state.value = s
}

// Releases the speech engine and sounds when the screen leaves composition.
internal fun speechEffect(
    speech: TextToSpeech,
    sounds: TrainingSounds,
    scope: DisposableEffectScope,
): DisposableEffectResult = scope.onDispose {
    // stop() ends any utterance still playing before shutdown() frees the engine. After shutdown
    // this TextToSpeech instance cannot be used again, so a new screen must create its own.
    speech.stop()
    speech.shutdown()
    sounds.release()
}

private fun setFloatState(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
