/*
 * Tests, without UI, how beginVocabularySession builds a deck, how long SpeechAnswerWindow waits
 * for speech, and how VoiceRecognitionResult keeps its best hypothesis until the final one. The
 * session function writes its results into the Compose states passed in, so the test reads them
 * back from those states.
 */
package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.EnglishData
import ru.tellera.englishtrainer.model.SpeechAnswerWindow
import ru.tellera.englishtrainer.model.VocabularyCard
import ru.tellera.englishtrainer.model.VocabularyDictionary
import ru.tellera.englishtrainer.model.VoiceRecognitionResult

@RunWith(RobolectricTestRunner::class)
class VocabularyRulesTest {
    @Test
    fun deckMergesWithoutRepeatsKeepsUnmasteredAndCount() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Each card's key also serves as its only answer.
        fun card(key: String) = VocabularyCard(key, "п-$key", listOf(key), "noun")
        // "b" is in both dictionaries, so merging must keep only one card per key.
        val data = EnglishData(1, "t", listOf(
            VocabularyDictionary("one", "One", "", listOf(card("a"), card("b"))),
            VocabularyDictionary("two", "Two", "", listOf(card("b"), card("c"))),
        ), emptyList())
        val preferences = PreferencesStore(context)
        val selected = mutableStateOf(emptySet<String>())
        val unmastered = mutableStateOf(false)
        val status = mutableStateOf("")
        val count = mutableIntStateOf(15)
        val deck = mutableStateOf(emptyList<VocabularyCard>())
        val active = mutableStateOf(false)
        val token = mutableIntStateOf(0)
        // The arguments are positional; the unnamed states and the empty callbacks are ones this
        // test never inspects.
        fun begin() = beginVocabularySession(
            data, SpeechController(context, {}, {}, {}, {}, {}, {}), TextToSpeech(context) {}, selected, unmastered,
            preferences, status, mutableStateOf(false), mutableStateOf(false), mutableStateOf(false), count, deck,
            mutableIntStateOf(0), mutableStateOf(false), active, mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(false), token,
        )

        // With no dictionary selected, a status message is set, no session starts, and the token
        // stays 0.
        begin()
        assertTrue(status.value.isNotBlank())
        assertFalse(active.value)
        assertEquals(0, token.intValue)

        selected.value = setOf("one", "two")
        begin()
        // The keys are compared sorted, so the deck's order is not under test; each started
        // session raises the token by one.
        assertEquals(listOf("a", "b", "c"), deck.value.map { it.key }.sorted())
        assertTrue(active.value)
        assertEquals(1, token.intValue)

        // Turning on unmastered-only drops the mastered "b".
        preferences.markMastered("vocabulary", "b")
        unmastered.value = true
        begin()
        assertEquals(listOf("a", "c"), deck.value.map { it.key }.sorted())

        // The count caps the deck's size; the starting 15 is more than the 3 cards.
        count.intValue = 1
        begin()
        assertEquals(1, deck.value.size)
    }

    @Test
    fun answerWindowWaitsWhileSpeechGoesOnAndForTheTail() {
        // Nothing is waited for before speech starts. Speech that starts at 1 000 and has not
        // ended still waits at 20 000. After it ends at 2 000, the window still waits at 3 100 but
        // not at 3 200. Restarted at 3 100 without an end, it waits at 30 999 but not at 31 000.
        // After reset, a partial result at 50 000 counts as activity.
        val window = SpeechAnswerWindow()
        assertFalse(window.shouldWait(0))
        window.started(1_000)
        assertTrue(window.shouldWait(20_000))
        window.ended(2_000)
        assertTrue(window.shouldWait(3_100))
        assertFalse(window.shouldWait(3_200))
        window.started(3_100)
        assertTrue(window.shouldWait(30_999))
        assertFalse(window.shouldWait(31_000))
        window.reset()
        window.partial(50_000)
        assertTrue(window.shouldWait(50_100))
    }

    @Test
    fun recognitionUpdatesUntilFinalAndMatchesOnlyWhenFinal() {
        // A partial update keeps the first hypothesis, trimmed, and never matches. An empty update
        // keeps the previous result, and the final one replaces it. Later updates are ignored. A
        // final result matches only when it equals one of the answers, so a sentence that merely
        // contains "water" fails.
        val partial = VoiceRecognitionResult().update(listOf(" house ", "mouse"), false)
        assertEquals(VoiceRecognitionResult("house", false), partial)
        assertFalse(partial.matches(listOf("house")))
        assertEquals(partial, partial.update(emptyList(), false))
        val final = partial.update(listOf("water"), true)
        assertEquals(VoiceRecognitionResult("water", true), final)
        assertEquals(final, final.update(listOf("house"), true))
        assertTrue(final.matches(listOf("big", "water")))
        assertFalse(final.matches(listOf("house")))
        assertFalse(VoiceRecognitionResult("well I think the answer is water my friend", true).matches(listOf("water")))
    }
}
