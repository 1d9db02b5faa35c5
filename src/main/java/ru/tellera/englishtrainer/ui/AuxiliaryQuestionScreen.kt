/*
 * Draws one auxiliary-verb question: the counters, the question card, the answer choices and the
 * action buttons, plus the separate pieces of an error-report dialog. The screen keeps no answer
 * state of its own apart from the report-menu flag. The caller passes in the selected answer, the
 * counts and the callbacks, and every button reports back through those callbacks. The three
 * dialog pieces share userMessageId and sending: a null id offers the comment field with Send and
 * Cancel, sending locks them, and a returned id switches to the id text and a Close button. The
 * small setters write single values into Compose state holders, and speechEffect ties the release
 * of speech and sounds to a DisposableEffect.
 */
package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.tellera.englishtrainer.audio.TrainingSounds
import ru.tellera.englishtrainer.model.AuxiliaryAnswers
import ru.tellera.englishtrainer.model.AuxiliaryQuestion

// Question screen: the header, progress counters with the report menu, the question card,
// the answer choices and the action buttons.
@Composable
internal fun ActiveQuestionScreen(
    question: AuxiliaryQuestion,
    selectedAnswer: String?,
    answerChoices: List<String>,
    remaining: Int,
    correct: Int,
    showTranslation: Boolean,
    onChoose: (AuxiliaryQuestion, String) -> Unit,
    onSpeakCorrect: () -> Unit,
    onExplain: () -> Unit,
    onReport: () -> Unit,
    onNext: () -> Unit,
    onFinish: () -> Unit,
    onRestart: () -> Unit,
    onBack: () -> Unit
) {
    // isCorrect is null until an answer is chosen. It uses AuxiliaryAnswers.matches.
    val isCorrect = selectedAnswer?.let { AuxiliaryAnswers.matches(it, question.answer) }
    // Keyed on question.key, so the report menu closes whenever a new question appears instead of
    // staying open from the last one.
    var reportMenuOpen by remember(question.key) { mutableStateOf(false) }
    // There are three states: white while unanswered, green when matches is true, yellow for any
    // other chosen answer.
    val cardColor = when {
        selectedAnswer == null -> Color.White
        // isCorrect is a Boolean?, so it is compared with true to branch on it. A false result
        // falls through to the yellow case below.
        isCorrect == true -> Color(0xFFE0F6E7)
        else -> Color(0xFFFFF2C8)
    }

    // Only the card takes a weight, so the header, counters, choices and buttons keep their
    // natural heights and the card absorbs the rest.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The title is fixed text, and onBack goes to TrainerHeader unchanged.
        TrainerHeader("Вспомогательные глаголы", onBack)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remaining and correct are shown exactly as passed in. The screen counts nothing
            // itself, so the caller must update them after onChoose or onNext.
            Text(text = "Осталось: $remaining", color = Color(0xFF607080), fontSize = 14.sp)
            Text(text = "Верно: $correct", color = Color(0xFF607080), fontSize = 14.sp)
            // The Box anchors the dropdown to the "!" button's position.
            Box {
                TextButton(
                    onClick = { reportMenuOpen = true },
                    modifier = Modifier.semantics {
                        // The "!" glyph alone gives screen readers no meaning, so the button
                        // carries this label.
                        contentDescription = "Сообщить об ошибке"
                    }
                ) {
                    // A black-weight red "!" is the button's only visible content. Its meaning
                    // reaches screen readers through the contentDescription above.
                    Text("!", color = Color(0xFFC62828), fontWeight = FontWeight.Black)
                }
                // Both dismissal and the menu item close the menu. The item closes it before
                // calling onReport.
                DropdownMenu(expanded = reportMenuOpen, onDismissRequest = { reportMenuOpen = false }) {
                    // The menu holds a single item, so opening it and picking the item is a
                    // two-tap path to onReport.
                    DropdownMenuItem(
                        text = { Text("Сообщить об ошибке") },
                        onClick = {
                            reportMenuOpen = false
                            onReport()
                        }
                    )
                }
            }
        }
        // weight(1f) gives the card all leftover height, keeping the choices and buttons below it
        // on screen. The maxLines limits keep long text inside the card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .semantics {
                    // A polite live region lets screen readers announce the card's change after an
                    // answer without interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                    // No stateDescription is set before answering, so nothing about correctness is
                    // announced early.
                    if (isCorrect != null) {
                        // Inside the null check, isCorrect is smart-cast to Boolean, so it can
                        // drive this if directly.
                        stateDescription = if (isCorrect) "Правильный ответ" else "Неправильный ответ"
                    }
                },
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = cardColor),
            elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
        ) {
            // AnswerCard gets the same selectedAnswer as the colour and semantics above, so the
            // card's content and its background switch state together.
            AnswerCard(question, selectedAnswer, showTranslation)
        }
        // The choices wrap onto further lines when they do not fit one row, centred with 7 dp
        // between buttons and 5 dp between lines.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Every choice locks once any answer is chosen, so each question takes exactly one
            // attempt.
            AnswerButtons(answerChoices, selectedAnswer, onChoose, question)
        }
        // Both buttons take weight(1f), so they split the row evenly whatever their label lengths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Enabled only after an answer, like Next, so these actions never run for an
            // unanswered question.
            OutlinedButton(
                onClick = onSpeakCorrect,
                modifier = Modifier.weight(1f),
                enabled = selectedAnswer != null,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp)
            ) { Text("Прослушать") }
            // It also needs a non-blank explanation, so it stays disabled for questions without
            // one.
            OutlinedButton(
                onClick = onExplain,
                modifier = Modifier.weight(1f),
                enabled = selectedAnswer != null && question.explanation.isNotBlank(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp)
            ) { Text("Объяснить ответ") }
        }
        // Next cannot skip an unanswered question.
        Button(
            onClick = onNext,
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedAnswer != null
        ) { Text("Дальше") }
        // These callbacks are passed through without any check on the answer state, so the caller
        // must cope with them arriving before an answer is chosen.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Finish and Restart stay enabled at all times, including mid-question.
            OutlinedButton(
                onClick = onFinish,
                modifier = Modifier.weight(1f)
            ) { Text("Результат") }
            // Restart shares the row equally with Result through the matching weight.
            OutlinedButton(
                onClick = onRestart,
                modifier = Modifier.weight(1f)
            ) { Text("С начала") }
        }
    }
}

/**
 * Builds the body of the report dialog. The card's completed text is always shown, followed by
 * either the comment field or the returned message id.
 */
@Composable
internal fun cardReportDialogContent(
    question: AuxiliaryQuestion,
    userMessageId: String?,
    sending: Boolean,
    comment: String,
    onCommentChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The completed text heads the body in both states, so the card being reported stays
        // visible after sending as well.
        Text(
            question.completed,
            color = Color(0xFF235F86),
            fontWeight = FontWeight.Bold,
        )
        // A null userMessageId means the report has not been sent yet, so the comment field is
        // offered. Once an id is present, the id is shown instead and no further edits are
        // possible.
        if (userMessageId == null) {
            // This text tells the user the card is attached automatically, which makes the comment
            // below optional; an empty comment is still a valid report.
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
            // The id is shown as it was returned, in green and without a label.
            Text(userMessageId, color = Color(0xFF2D6C4B))
        }
    }
}

/**
 * Builds the confirm slot of the report dialog, switching between Send and Close on the same
 * userMessageId rule as the body.
 */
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
        // Button content is a RowScope, so the 18 dp spinner and the label sit side by side.
        Button(
            enabled = !sending,
            onClick = onSend,
            content = {
                if (sending) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Text("Отправить")
            },
        )
    } else {
        // Close calls onDismiss, the same callback as Cancel, so the caller closes the dialog the
        // same way in both states.
        Button(onClick = onDismiss, content = { Text("Закрыть") })
    }
}

/**
 * Builds the dismiss slot of the report dialog. Nothing is emitted at all once an id exists.
 */
@Composable
internal fun cardReportTextButton(
    userMessageId: String?,
    onDismiss: () -> Unit,
    sending: Boolean,
) {
    // Cancel exists only before an id is known. After that, the confirm slot's Close button is the
    // only way out.
    if (userMessageId == null) {
        // Cancel is disabled while sending, just like the comment field and Send, so this slot
        // cannot close the dialog in the middle of a request.
        TextButton(onClick = onDismiss, enabled = !sending, content = { Text("Отмена") })
    }
}

/**
 * Each setter writes one value into a Compose state holder. Any composable that reads that holder
 * recomposes after the write.
 */
private fun setTagsState(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

/**
 * MutableIntState is written through intValue, which stores a primitive int without boxing.
 */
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

/**
 * This is the only internal setter among these string setters besides being identical in body to
 * setTextState and setAnswerState.
 */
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
    // The effect must be returned as the last expression of a DisposableEffect block, because
    // onDispose is available only on the DisposableEffectScope passed in as scope.
    speech.shutdown()
    // The same dispose also closes the TrainingSounds instance, so one effect tears down both the
    // speech engine and the sounds.
    sounds.close()
}

/**
 * MutableFloatState is written through floatValue, which stores a primitive float without boxing.
 */
internal fun setFloatState(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
