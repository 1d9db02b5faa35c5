/*
 * Provides the button labels, dialog titles and help text of the vocabulary trainer. The four
 * action labels center their text, so wrapped lines stay centered inside their buttons. The help
 * dialog and the voice-input dialog each get their own title and close label, even where the
 * wording matches. Each field is a stored val that returns the same lambda on every read.
 */
package ru.tellera.englishtrainer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// Shared composable lambdas used by the vocabulary trainer screen.
object ComposableSingletonsVocabularyTrainer {

    /**
     * TextAlign.Center only takes effect when the text wraps or is given more width than it needs.
     * A single short line looks the same either way.
     */
    internal val repeatWordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Повторить слово",
            textAlign = TextAlign.Center,
        )
    }

    internal val countManuallyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Засчитать вручную",
            textAlign = TextAlign.Center,
        )
    }

    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Начать заново",
            textAlign = TextAlign.Center,
        )
    }

    internal val finishLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Завершить тренировку",
            textAlign = TextAlign.Center,
        )
    }

    /**
     * Uses the same wording as helpTitle, so the button and the dialog it opens read alike.
     */
    internal val helpButtonLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Как это работает") }

    /**
     * Has the same text as helpCloseLabel but is a separate field, so rewording one dialog's
     * button leaves the other unchanged.
     */
    internal val voiceMessageCloseLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val voiceMessageTitle: @Composable () -> Unit =
        { Text(text = "Голосовой ввод") }

    internal val helpCloseLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Закрыть") }

    internal val helpTitle: @Composable () -> Unit =
        { Text(text = "Как это работает") }

    /**
     * The text is long, so it scrolls vertically using a scroll state that is remembered across
     * recompositions. It describes the trainer's rules: dictionaries merge without duplicates, a
     * right answer removes a card, a wrong answer sends the card to the end of the deck, and three
     * right answers master a word. This text only describes those rules, so it has to be updated
     * by hand whenever the trainer's behavior changes.
     */
    internal val helpText: @Composable () -> Unit = {
        Text(
            text = "Выберите один или несколько словарей: карточки объединяются без повторов. Регистрация не нужна.\n\nПроизнесите английский перевод. В голосовом режиме слушайте русскую подсказку, затем отвечайте после готовности микрофона. Кнопка «Повторить слово» озвучит подсказку заново.\n\nВерный ответ убирает карточку, ошибочный возвращает её в конец колоды. Если служба ошиблась, нажмите «Засчитать вручную» на карточке с ответом до перехода дальше.\n\nСлово считается освоенным после трёх верных ответов. Прогресс и настройки сохраняются на устройстве. Экран остаётся включённым во время тренировки.",
            modifier = Modifier.verticalScroll(rememberScrollState()),
        )
    }
}
