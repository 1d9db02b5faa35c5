/*
 * Runs MainActivity under Robolectric through a vocabulary session of two cards, with spoken
 * answers supplied by a simulated speech recognizer. The test checks the remaining and correct
 * counters, the progress stored for each card, that a wrong answer puts the card back in line, and
 * the manual credit button. It also checks that the Compose view keeps the screen on while
 * training and stops when training ends. The say and moveOn helpers must be called in turn after
 * each card appears: first feed the answer, then advance the clock.
 */
package ru.tellera.englishtrainer.ui

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.tellera.englishtrainer.MainActivity
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.EnglishData
import ru.tellera.englishtrainer.model.VocabularyCard

@RunWith(RobolectricTestRunner::class)
class VocabularySessionTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun say(text: String) {
        compose.waitForIdle()
        // Takes the most recently created recognizer, so it works only once the screen has started
        // listening. The waitForIdle call before it lets that happen, and the result is sent as a
        // list holding one hypothesis.
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
        compose.waitForIdle()
    }

    private fun moveOn() {
        // Advances the virtual Compose clock by 2,500 ms, the time the test allows to pass the
        // pause after an answer before the next card appears.
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitForIdle()
    }

    @Test
    fun spokenAnswersDriveTheDeckToTheEnd() {
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A service that answers the recognition intent must be visible to the package manager, or
        // no speech recognizer can be created.
        val service = ComponentName(app, "Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // Two unmastered cards of one dictionary: A and B.
        val dictionary = EnglishData.parse(app.assets.open("english_data.json").reader().readText()).dictionaries.first()
        val store = PreferencesStore(app)
        // Selecting only this dictionary, turning on the unmastered-only filter and marking every
        // card after the first two as mastered leaves a deck of exactly two cards.
        store.saveSelected("vocabulary", setOf(dictionary.slug))
        store.saveBoolean("vocabulary.unmastered", true)
        dictionary.cards.drop(2).forEach { store.markMastered("vocabulary", it.key) }
        val cards = dictionary.cards.take(2)
        // Finds the card on screen by its prompt text; first throws if neither prompt is shown.
        fun head(): VocabularyCard = cards.first { compose.onAllNodesWithText(it.prompt).fetchSemanticsNodes().isNotEmpty() }
        // This is the first child of the content view's first child, whose keepScreenOn flag is
        // checked before and after training.
        val composeView = (compose.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)

        compose.onNodeWithText("Слова и фразы").performClick()
        compose.onNodeWithText("Начать тренировку").performClick()
        compose.onNodeWithText("Осталось: 2").assertExists()
        assertTrue(composeView.keepScreenOn)
        // A is whichever card appears first, which is not necessarily cards[0].
        val a = head()
        say("certainly not")
        moveOn()
        // A wrong answer sends A to the end, so B comes up with both still left.
        compose.onNodeWithText("Осталось: 2").assertExists()
        val b = head()
        assertTrue(a != b)
        say(b.answers.first())
        compose.onNodeWithText("Верно: 1").assertExists()
        // The correct spoken answer has already been stored as progress 1 for B before moving on.
        assertEquals(1, store.progress("vocabulary", b.key))
        moveOn()
        compose.onNodeWithText("Осталось: 1").assertExists()
        assertEquals(a, head())
        say("wrong again")
        // Another wrong answer leaves manual credit enabled, and clicking it counts A as correct,
        // which gives two correct answers in total.
        compose.onNodeWithText("Засчитать вручную").assertIsEnabled().performClick()
        assertEquals(1, store.progress("vocabulary", a.key))
        moveOn()
        compose.onNodeWithText("Начать тренировку").assertExists()
        compose.onNodeWithText("Тренировка завершена! Верных ответов: 2").assertExists()
        assertFalse(composeView.keepScreenOn)
    }
}
