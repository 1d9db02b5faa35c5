package ru.tellera.englishtrainer.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.AuxiliaryAnswers
import ru.tellera.englishtrainer.model.AuxiliaryQuestion
import ru.tellera.englishtrainer.model.EnglishData

/**
 * Namespace for every saved key on this screen: progress, selected sets and the "auxiliary.*"
 * settings. Renaming it leaves earlier saved values unread.
 */
private const val MODE = "auxiliary"

@Composable
private fun QuestionSetupContent(
    data: EnglishData,
    selectedCount: Int,
    onCountChange: (Int) -> Unit,
    store: PreferencesStore,
    unmasteredOnly: Boolean,
    onUnmasteredChange: (Boolean) -> Unit,
    showTranslation: Boolean,
    onTranslationChange: (Boolean) -> Unit,
    speakEnabled: Boolean,
    onSpeakChange: (Boolean) -> Unit,
    selectedSlugs: Set<String>,
    onSlugsChange: (Set<String>) -> Unit,
) {
    Text(
        "Вопрос считается освоенным, если вы ответили верно с первой попытки в тренировке. Ответ после ошибки закрепляет материал, но не засчитывает освоение.",
        color = Color(0xFF536F83),
        fontSize = 13.sp,
    )
    data.questionSets.forEach { set ->
        // A question counts as mastered once its progress reaches 3
        val mastered = set.questions.count { question -> store.progress(MODE, question.key) >= 3 }
        SelectionRow(
            checked = selectedSlugs.contains(set.slug),
            title = set.title,
            subtitle = "Освоено $mastered/${set.questions.size}",
            onChecked = { checked ->
                val next = if (checked) selectedSlugs + set.slug else selectedSlugs - set.slug
                onSlugsChange(next)
                store.saveSelected(MODE, next)
            },
        )
    }
    // Only these four counts are offered. The choice is saved under "auxiliary.count".
    ChoiceRow("Вопросов", listOf(5, 15, 30, 50), selectedCount) { given ->
        onCountChange(given)
        store.saveInt("$MODE.count", given)
    }
    ToggleRow("Только неосвоенные", unmasteredOnly) { given ->
        onUnmasteredChange(given)
        store.saveBoolean("$MODE.unmastered", given)
    }
    ToggleRow("Показывать перевод", showTranslation) { given ->
        onTranslationChange(given)
        store.saveBoolean("$MODE.translation", given)
    }
    ToggleRow("Озвучивать правильный вопрос", speakEnabled) { given ->
        onSpeakChange(given)
        store.saveBoolean("$MODE.speak", given)
    }
}

/**
 * Builds the sentence for the three answer states. parts.first and parts.second are placed on
 * either side of the answer slot.
 */
private fun questionText(question: AuxiliaryQuestion, selected: String?): AnnotatedString = buildAnnotatedString {
    val parts = AuxiliaryAnswers.questionParts(question.question)
    when {
        selected == null -> {
            append(parts.first)
            append("…")
            append(parts.second)
        }
        // AuxiliaryAnswers.matches decides correctness, not plain equality. A match shows
        // question.completed instead of the selected text.
        AuxiliaryAnswers.matches(selected, question.answer) -> append(question.completed)
        else -> {
            // A wrong answer keeps the sentence shape. The correct answer appears in bold green,
            // then the chosen one struck through, both in the gap.
            append(parts.first)
            withStyle(SpanStyle(color = Color(0xFF168044), fontWeight = FontWeight.Bold)) { append(question.answer) }
            // Two spaces keep the correct and struck-through answers visually apart.
            append("  ")
            withStyle(SpanStyle(color = Color(0xFF9A6534), textDecoration = TextDecoration.LineThrough)) { append(selected) }
            append(parts.second)
        }
    }
}

@Composable
private fun CardReportDialog(
    question: AuxiliaryQuestion,
    comment: String,
    onCommentChanged: (String) -> Unit,
    inProgress: Boolean,
    resultMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
        if (resultMessage != null) {
            TextButton(onDismiss) { Text("Закрыть") }
        } else {
            // While a report is in progress, Submit, Cancel and the comment field are disabled.
            // Dismissing from outside the dialog still calls onDismiss.
            TextButton(onSubmit, enabled = !inProgress) { Text("Сообщить") }
        }
    },
    dismissButton = {
        if (resultMessage == null) {
            TextButton(onDismiss, enabled = !inProgress) { Text("Отмена") }
        }
    },
    title = { Text("Сообщить об ошибке") },
    text = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (resultMessage != null) {
                Text(resultMessage, color = Muted)
            } else {
                Text(
                    "Опишите, например, почему верен другой вариант или как исправить вопрос. Текущее задание сохранится.",
                    color = Muted,
                    fontSize = 13.sp,
                )
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFF)),
                    border = BorderStroke(1.dp, Color(0xFFE4E8F2)),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                        Text(question.question, fontWeight = FontWeight.Bold)
                        Text("Правильный ответ: ${question.answer}", color = Good, fontWeight = FontWeight.Bold)
                        // A blank translation is skipped entirely rather than shown as an empty
                        // line.
                        if (question.translation.isNotBlank()) {
                            Text(question.translation, color = Muted, fontSize = 13.sp)
                        }
                    }
                }
                OutlinedTextField(
                    value = comment,
                    onValueChange = onCommentChanged,
                    enabled = !inProgress,
                    placeholder = { Text("Что не так с карточкой?") },
                    minLines = 5,
                    maxLines = 8,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    },
)
