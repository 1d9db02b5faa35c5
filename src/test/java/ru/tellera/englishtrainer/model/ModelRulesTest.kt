/*
 * Tests model rules without UI: AuxiliaryAnswers normalization and answer choices, the schema and
 * field checks of EnglishData.parse, FirstAttemptMastery, and how PreferencesStore combines
 * correct answers and mastery into progress.
 */
package ru.tellera.englishtrainer.model

import kotlin.random.Random
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.tellera.englishtrainer.data.PreferencesStore

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    @Test
    fun auxiliaryAnswersMatchNormalizeAndOfferFifteenChoices() {
        // Matching ignores case, surrounding spaces, and the difference between a typographic and
        // a straight apostrophe.
        assertTrue(AuxiliaryAnswers.matches(" Don’t", "don't"))
        // With no blank in the question, the prefix is empty and the whole question follows one
        // space; with a blank, the underscores are removed and the text on each side is kept with
        // its space.
        assertEquals("" to " Is it?", AuxiliaryAnswers.questionParts("Is it?"))
        assertEquals("Do " to " go?", AuxiliaryAnswers.questionParts("Do _____ go?"))
        // Empty entries are dropped, spellings with the same normalized form collapse into one,
        // the first letter is capitalized and the result is sorted.
        assertEquals(listOf("Can't", "Is"), AuxiliaryAnswers.choices(listOf(" CAN'T", "", "can’t", "is")))

        // Random(1) makes the result fixed. The card gets 15 choices, exactly one of them the
        // right answer, the given distractors are included, and the list is sorted by normalized
        // form.
        val choices = AuxiliaryAnswers.cardChoices("does", listOf("Do", "DOES", "Is"), Random(1))
        assertEquals(15, choices.size)
        assertEquals(1, choices.count { it == "Does" })
        assertTrue("Do" in choices && "Is" in choices)
        assertEquals(choices.sortedBy(AuxiliaryAnswers::normalized), choices)
        // A blank answer with no distractors throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { AuxiliaryAnswers.cardChoices(" ", emptyList()) }
    }

    @Test
    fun parseRejectsOtherSchemasAndMissingFields() {
        val ok = """{"schemaVersion":1,"dataVersion":"v","datasets":{"vocabulary":{"dictionaries":[]},
            "auxiliaryQuestions":{"sets":[{"slug":"s","title":"t","questions":[{"key":"k","question":"q",
            "answer":"a","completed":"c"}]}]}}}"""
        // A missing explanation becomes empty; any other schemaVersion throws
        // IllegalArgumentException, and a missing required field throws JSONException.
        assertEquals("", EnglishData.parse(ok).questionSets.single().questions.single().explanation)
        assertThrows(IllegalArgumentException::class.java) { EnglishData.parse(ok.replace("\"schemaVersion\":1", "\"schemaVersion\":2")) }
        assertThrows(JSONException::class.java) { EnglishData.parse(ok.replace("\"answer\":\"a\",", "")) }
        assertThrows(JSONException::class.java) { EnglishData.parse("""{"schemaVersion":1,"dataVersion":"v"}""") }
    }

    @Test
    fun onlyARightFirstAnswerMastersAndMasteryNeverLowersProgress() {
        // recordAnswer returns true only when a key's first answer is right; a later right answer
        // for "a" still gives false.
        val mastery = FirstAttemptMastery()
        assertFalse(mastery.recordAnswer("a", false))
        assertFalse(mastery.recordAnswer("a", true))
        assertTrue(mastery.recordAnswer("b", true))

        val store = PreferencesStore(RuntimeEnvironment.getApplication())
        // One correct answer followed by mastery gives 3. Four correct answers followed by mastery
        // gives 4, so mastery raises progress without lowering it. Progress is kept per section,
        // so "a" under vocabulary stays 0.
        store.markCorrect("auxiliary", "a")
        store.markMastered("auxiliary", "a")
        assertEquals(3, store.progress("auxiliary", "a"))
        repeat(3) { store.markCorrect("auxiliary", "b") }
        store.markCorrect("auxiliary", "b")
        store.markMastered("auxiliary", "b")
        assertEquals(4, store.progress("auxiliary", "b"))
        assertEquals(0, store.progress("vocabulary", "a"))
    }
}
