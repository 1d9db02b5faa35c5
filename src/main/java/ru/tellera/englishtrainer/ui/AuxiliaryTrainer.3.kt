package ru.tellera.englishtrainer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.tellera.englishtrainer.model.AuxiliaryQuestion

fun SemanticsPropertyReceiver.cardMenuSemantics() {
    contentDescription = "Меню карточки"
}

@Composable
fun ColumnScope.MenuItemContent(
    expanded: MutableState<Boolean>,
    onClick: () -> Unit,
    text: @Composable () -> Unit,
) {
    DropdownMenuItem(
        text = text,
        onClick = { selectAndCollapse(onClick, expanded) },
    )
}

fun selectAndCollapse(
    onClick: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The menu is collapsed before onClick runs, so it stays closed even if onClick throws.
    expanded.value = false
    onClick()
}

// Announces whether the chosen answer was right, or that none is chosen yet.
fun SemanticsPropertyReceiver.answerStateSemantics(isCorrect: Boolean?) {
    stateDescription = when (isCorrect) {
        true -> "Верный ответ"
        false -> "Неверный ответ"
        null -> "Выберите ответ"
    }
}

@Composable
fun ColumnScope.AnswerCard(
    question: AuxiliaryQuestion,
    answer: String?,
    showTranslation: Boolean,
) = FittedQuestionCard(question, answer, showTranslation)

@Composable
fun FlowRowScope.AnswerButtons(
    answers: List<String>,
    selected: String?,
    onAnswer: (AuxiliaryQuestion, String) -> Unit,
    question: AuxiliaryQuestion,
) {
    // Once any answer is selected, every button is disabled, so a question takes only one answer.
    answers.forEach { answer ->
        OutlinedButton(
            onClick = { onAnswer(question, answer) },
            enabled = selected == null,
            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 6.dp),
        ) {
            AnswerButtonLabel(answer)
        }
    }
}

@Composable
fun RowScope.AnswerButtonLabel(
    text: String,
) = Text(
    text = text,
    fontWeight = FontWeight.Bold,
)

@Composable
private fun FittedQuestionCard(
    question: AuxiliaryQuestion,
    selectedAnswer: String?,
    showTranslation: Boolean,
) {
    // A blank translation is treated as absent, so it never adds the empty-line separator.
    val hasTranslation = showTranslation && question.translation.isNotBlank()
    // Font fitting starts over whenever the answer, the question or the translation visibility changes.
    val fittedFontSize = remember(selectedAnswer, question.key, hasTranslation) {
        // 25 is the size each fitting pass starts from.
        mutableFloatStateOf(25f)
    }
    val text = buildAnnotatedString {
        append(questionText(question, selectedAnswer))
        if (hasTranslation) {
            append("\n\n")
            // The translation is drawn at 0.68 of the fitted size but never below 13sp: 25 gives
            // 17sp, while 15 gives 10.2, which is raised to 13.
            withStyle(
                SpanStyle(
                    color = Color(0xFF536F83),
                    fontSize = (fittedFontSize.floatValue * 0.68f)
                        .coerceAtLeast(13f)
                        .sp,
                    fontWeight = FontWeight.Normal,
                ),
            ) {
                append(question.translation)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF235F86),
            fontSize = fittedFontSize.floatValue.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Justify,
            lineHeight = (fittedFontSize.floatValue * 1.27f).sp,
            onTextLayout = { result -> onFittedTextLayout(fittedFontSize, result) },
        )
    }
}
