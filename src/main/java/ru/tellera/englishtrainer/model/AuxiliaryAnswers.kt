/*
 * Normalizes and compares auxiliary-verb answers, splits a question at its "_____" blank, and
 * builds the answer grid for a card. The grid takes up to 14 distractors from the card pool and
 * tops it up from a fixed list of common auxiliaries. All comparisons and removal of duplicates go
 * through normalized(), so case, surrounding spaces and curly apostrophes never create a separate
 * option.
 */
package ru.tellera.englishtrainer.model

import java.util.Locale
import kotlin.random.Random

object AuxiliaryAnswers {
    private val common = listOf(
        "am", "are", "can", "could", "did", "do", "does", "had", "has", "have", "is",
        "may", "might", "must", "shall", "should", "was", "were", "will", "would"
    )

    fun normalized(answer: String): String = answer
        .trim()
        .lowercase()
        .replace('’', '\'')
        .replace('‘', '\'')

    fun matches(first: String, second: String): Boolean = normalized(first) == normalized(second)

    /**
     * With no blank the prefix is empty and the whole question follows after a leading space. "I
     * _____ go" gives "I " and " go".
     */
    fun questionParts(question: String): Pair<String, String> {
        val marker = question.indexOf("_____")
        if (marker < 0) return "" to " $question"
        return question.substring(0, marker) to question.substring(marker + "_____".length)
    }

    /**
     * Trims, drops blanks and removes duplicates by normalized form, keeping the first spelling,
     * then capitalizes the result: " DOES " becomes "Does".
     */
    fun choices(answers: List<String>): List<String> = answers
        .map(String::trim)
        .filter(String::isNotEmpty)
        .distinctBy(::normalized)
        .map { answer ->
            answer.lowercase().replaceFirstChar { character ->
                character.titlecase(Locale.ROOT)
            }
        }

    fun cardChoices(answer: String, pool: List<String>, random: Random = Random.Default): List<String> {
        // single() throws if the answer is blank, because choices() then returns an empty list.
        val correct = choices(listOf(answer)).single()
        val distractors = (choices(pool).filterNot { matches(it, correct) }.shuffled(random).take(14)).toMutableList()
        // Too few distractors in the pool: pad with common auxiliaries not already offered
        if (distractors.size < 14) {
            val forbidden = (distractors + correct).map(::normalized).toSet()
            distractors += choices(common)
                .filterNot { normalized(it) in forbidden }
                .shuffled(random)
                .take(14 - distractors.size)
        }
        // Sorting by normalized text mixes the correct answer in among the distractors. The result
        // has at most 15 entries and has fewer only when both sources run out.
        return (distractors + correct).sortedBy(::normalized)
    }
}
