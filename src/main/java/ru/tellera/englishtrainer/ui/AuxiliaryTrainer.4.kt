package ru.tellera.englishtrainer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.EnglishData

/**
 * The floor, in sp, below which overflowing question text is not shrunk further.
 */
private const val MinQuestionFontSize = 14f

private val MutableFloatState.fittedFontSize: Float
    get() = floatValue

// Shrinks the question text by 1 sp per layout pass while it overflows, down to the minimum size.
private fun MutableFloatState.onFittedTextLayout(result: TextLayoutResult) {
    // Each shrink changes the state, which triggers another layout pass. Shrinking repeats until
    // the text fits or reaches the minimum. Text that still overflows at the minimum is left as it
    // is.
    if (result.hasVisualOverflow && fittedFontSize > MinQuestionFontSize) {
        setFittedFontSize(this, fittedFontSize - 1f)
    }
}

/**
 * The screen holds no state of its own. Every setting arrives with its change callback, and the
 * caller owns the values.
 */
@Composable
private fun QuestionSetupScreen(
    data: EnglishData,
    preferences: PreferencesStore,
    selectedSlugs: Set<String>, onSelectedSlugsChanged: (Set<String>) -> Unit,
    count: Int, onCountChanged: (Int) -> Unit,
    unmasteredOnly: Boolean, onUnmasteredChanged: (Boolean) -> Unit,
    showTranslation: Boolean, onTranslationChanged: (Boolean) -> Unit,
    speakQuestion: Boolean, onSpeakChanged: (Boolean) -> Unit,
    completedCorrect: Int,
    onStart: () -> Unit,
    onBack: () -> Unit
) {
    // A LazyColumn lets the settings card scroll when the content is taller than the screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            TrainerHeader(title = "Вспомогательные глаголы", onBack = onBack)
        }

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                // Any positive completedCorrect counts as a finished session. Zero shows the
                // initial prompt instead.
                val completionText = if (completedCorrect > 0) {
                    "Тренировка завершена!"
                } else {
                    "Выберите набор и начните тренировку"
                }
                Text(
                    text = completionText,
                    modifier = Modifier.fillMaxWidth().padding(28.dp),
                    color = Color(0xFF235F86),
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp
                )
            }
        }

        item {
            // The same completedCorrect check as the header text, so the title and the button
            // label always change together.
            PrimaryAction(
                text = if (completedCorrect > 0) "Ещё одна тренировка" else "Начать тренировку",
                onClick = onStart
            )
        }

        item {
            SettingsCard(title = "Наборы и настройки") {
                QuestionSettingsContent(
                    content = data,
                    count = count,
                    onCountChanged = onCountChanged,
                    preferences = preferences,
                    unmasteredOnly = unmasteredOnly,
                    onUnmasteredChanged = onUnmasteredChanged,
                    showTranslation = showTranslation,
                    onTranslationChanged = onTranslationChanged,
                    speakQuestion = speakQuestion,
                    onSpeakChanged = onSpeakChanged,
                    selectedSlugs = selectedSlugs,
                    onSelectedSlugsChanged = onSelectedSlugsChanged
                )
            }
        }
    }
}
