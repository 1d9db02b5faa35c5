/*
 * Holds ready-made composable lambdas as fields of one object. The two trainer entries take the
 * loaded data, the preference store and a back callback, and forward all three unchanged to the
 * matching trainer screen. The remaining fields fill receiver-scoped slots: LazyItemScope lambdas
 * become lazy-list items, and RowScope lambdas become button content. Each field is a stored val,
 * so every read returns the same lambda instance, and none of these lambdas holds state of its
 * own.
 */
package ru.tellera.englishtrainer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.EnglishData

// Shared composable lambdas used by the screens in App.kt.
object ComposableSingletonsApp {

    /**
     * Has the same signature as auxiliaryTrainerContent, so a caller can choose either one as a
     * value and invoke it the same way. onBack is only passed on and is never called here.
     */
    internal val vocabularyTrainerContent: @Composable (EnglishData, PreferencesStore, () -> Unit) -> Unit =
        { data, preferences, onBack -> VocabularyTrainerScreen(data, preferences, onBack) }

    internal val auxiliaryTrainerContent: @Composable (EnglishData, PreferencesStore, () -> Unit) -> Unit =
        { data, preferences, onBack -> AuxiliaryTrainerScreen(data, preferences, onBack) }

    /**
     * Emits three children into a single list item: a top spacer, the bold title and the subtitle.
     */
    internal val homeHeader: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Английский",
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Короткие тренировки, которые работают и без интернета",
            modifier = Modifier.padding(
                top = 5.dp,
                bottom = 12.dp,
            ),
            color = Color(0xFF5C7180),
            fontSize = 17.sp,
        )
    }

    internal val newsButtonLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Новости приложения") }

    /**
     * Only wraps AppUpdateCard, so anything the card shows or hides is decided inside that card.
     */
    internal val appUpdateItem: @Composable LazyItemScope.() -> Unit = {
        AppUpdateCard()
    }

    /**
     * Static note saying that new dictionaries are downloaded, while new trainer types arrive only
     * with an app update.
     */
    internal val dataSourceNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Новые базы загружаются с dictionaries.example. Новые виды тренажёров добавляются вместе с обновлением приложения.",
            modifier = Modifier.padding(
                horizontal = 4.dp,
                vertical = 8.dp,
            ),
            color = Color(0xFF687C89),
            fontSize = 13.sp,
        )
    }

    internal val privacyButtonLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Конфиденциальность") }

    internal val backLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Назад") }

    internal val allowNotificationsLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Разрешить уведомления") }

    /**
     * This field, newsLoadingItem and newsEmptyItem cover the failed, in-progress and empty news
     * states. The screen picks one of them, because none of these lambdas checks any state.
     */
    internal val newsFailedItem: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Не удалось загрузить новости. Попробуйте позже.")
    }

    /**
     * No modifier is given, so the spinner keeps its default size and position within the item.
     */
    internal val newsLoadingItem: @Composable LazyItemScope.() -> Unit = {
        CircularProgressIndicator()
    }

    internal val newsEmptyItem: @Composable LazyItemScope.() -> Unit =
        { Text(text = "Пока новостей нет.") }

    /**
     * A bare arrow glyph, kept separate from the worded backLabel for places where only an
     * icon-like label fits.
     */
    internal val backArrowLabel: @Composable RowScope.() -> Unit =
        { Text(text = "←") }
}
