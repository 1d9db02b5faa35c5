package ru.tellera.englishtrainer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.tellera.englishtrainer.model.AuxiliaryAnswers
import ru.tellera.englishtrainer.model.AuxiliaryQuestion

// Question screen: the header, progress counters with the report menu, the question card,
// the answer choices and the action buttons.
@Composable
private fun ActiveQuestionScreen(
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
    // isCorrect is null until an answer is chosen. It uses AuxiliaryAnswers.matches, while the
    // chosen-button highlight below uses plain string equality.
    val isCorrect = selectedAnswer?.let { AuxiliaryAnswers.matches(it, question.answer) }
    // Keyed on question.key, so the report menu closes whenever a new question appears instead of
    // staying open from the last one.
    var reportMenuOpen by remember(question.key) { mutableStateOf(false) }
    // There are three states: white while unanswered, green when matches is true, yellow for any
    // other chosen answer.
    val cardColor = when {
        selectedAnswer == null -> Color.White
        isCorrect == true -> Color(0xFFE0F6E7)
        else -> Color(0xFFFFF2C8)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TrainerHeader("Вспомогательные глаголы", onBack)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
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
                    Text("!", color = Color(0xFFC62828), fontWeight = androidx.compose.ui.text.font.FontWeight.Black)
                }
                // Both dismissal and the menu item close the menu. The item closes it before
                // calling onReport.
                DropdownMenu(expanded = reportMenuOpen, onDismissRequest = { reportMenuOpen = false }) {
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
                        stateDescription = if (isCorrect) "Правильный ответ" else "Неправильный ответ"
                    }
                },
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = cardColor),
            elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
        ) {
            Column(
                modifier = Modifier.padding(15.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // heading() lets screen-reader users jump straight to the sentence.
                Text(
                    text = question.highlightedEnglish(),
                    color = Color(0xFF0A6ED1),
                    fontSize = 24.sp,
                    lineHeight = 31.sp,
                    modifier = Modifier.fillMaxWidth().semantics { heading() }
                )
                // When usLabel is null, the line is left out entirely rather than left blank.
                question.usLabel?.let {
                    Text(
                        text = it,
                        color = Color(0xFF7B22D1),
                        fontSize = 14.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                    )
                }
                Text(
                    text = if (showTranslation) question.translation else "Скрыто до ответа",
                    color = if (showTranslation) Color(0xFF333333) else Color(0xFF777777),
                    fontSize = 16.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    lineHeight = 20.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics {
                        // Announces the hidden state only while no answer is chosen. The visible
                        // text itself follows showTranslation.
                        if (selectedAnswer == null) stateDescription = "Скрыто до ответа"
                    }
                )
                Text(
                    text = question.task,
                    color = Color(0xFF333333),
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // Every choice locks once any answer is chosen, so each question takes exactly one
            // attempt.
            answerChoices.forEach { answer ->
                AnswerChoice(
                    text = answer,
                    selected = selectedAnswer == answer,
                    locked = selectedAnswer != null,
                    onClick = { onChoose(question, answer) }
                )
            }
        }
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
            OutlinedButton(
                onClick = onRestart,
                modifier = Modifier.weight(1f)
            ) { Text("С начала") }
        }
    }
}
