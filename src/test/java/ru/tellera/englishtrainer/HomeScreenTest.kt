/*
 * Checks MainActivity's home screen with only the bundled data and no server: the trainer entries,
 * the news entry, and the data line with its version and counts. It also checks that the privacy
 * button starts an ACTION_VIEW intent for the policy page; the rule launches the activity before
 * each test.
 */
package ru.tellera.englishtrainer

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTrainersNewsAndBundledDataCounts() {
        compose.onNodeWithText("Слова и фразы").assertExists()
        compose.onNodeWithText("Вспомогательные глаголы").assertExists()
        compose.onNodeWithText("Новости приложения").performScrollTo().assertExists()
        // The version and counts come from the bundled english_data.json asset, so changing that
        // asset changes this expected text.
        compose.onNodeWithText("Версия 2026.08.01 · 5 карточек · 5 вопросов").performScrollTo().assertExists()
    }

    @Test
    fun privacyButtonOpensThePolicyAddress() {
        // Scrolls the first scrollable node until the button is present, and only then taps it.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Политика конфиденциальности"))
        compose.onNodeWithText("Политика конфиденциальности").performClick()
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://englishtrainer.example/app/english-trainer/privacy/"), intent.data)
    }
}
