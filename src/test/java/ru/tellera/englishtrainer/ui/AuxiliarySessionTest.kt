/*
 * Plays a two-card auxiliary-verb session through the UI. A wrong answer keeps its card in the
 * deck and brings it back after the other card. A right first answer removes its card and masters
 * it, and the end-of-session button appears once the deck is empty.
 */
package ru.tellera.englishtrainer.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tellera.englishtrainer.MainActivity
import ru.tellera.englishtrainer.data.PreferencesStore

@RunWith(RobolectricTestRunner::class)
class AuxiliarySessionTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    // The bundled set "Прошедшее время": each card's answer is the other card's distractor.
    private val answers = mapOf("past.call" to "Did", "past.home" to "Were")

    /**
     * Identifies the card by a fragment of its prompt; any other screen is taken to be the second
     * card, because the set has only two.
     */
    private fun currentKey(): String =
        if (compose.onAllNodes(androidx.compose.ui.test.hasText("he call you", substring = true))
                .fetchSemanticsNodes().isNotEmpty()) "past.call" else "past.home"

    private fun answer(right: Boolean): String {
        val key = currentKey()
        // A wrong answer taps the other card's answer, which also appears among this card's
        // choices.
        compose.onNodeWithText(if (right) answers.getValue(key) else answers.values.first { it != answers[key] })
            .performClick()
        compose.onNodeWithText("Дальше").performClick()
        return key
    }

    @Test
    fun wrongAnswerIsRequeuedRightFirstAnswerIsMasteredAndTheDeckEmpties() {
        compose.onNodeWithText("Вспомогательные глаголы").performClick()
        compose.onNodeWithText("Настоящее время").performClick()
        compose.onNodeWithText("Начать тренировку").performClick()
        compose.onNodeWithText("Осталось: 2").assertExists()

        val missed = answer(right = false)
        compose.onNodeWithText("Осталось: 2").assertExists()
        val mastered = answer(right = true)
        compose.onNodeWithText("Осталось: 1").assertExists()
        assertEquals(missed, currentKey())
        answer(right = true)

        compose.onNodeWithText("Ещё одна тренировка").assertExists()
        val store = PreferencesStore(compose.activity)
        // The missed card stays at 0 even though it was answered right later, because only a right
        // first answer masters.
        assertEquals(3, store.progress("auxiliary", mastered))
        assertEquals(0, store.progress("auxiliary", missed))
    }
}
