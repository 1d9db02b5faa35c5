/*
 * Decides whether a recognized phrase counts as an expected answer. Both sides are normalized,
 * then compared exactly or with some tolerance for extra words.
 */
package ru.tellera.englishtrainer.model

import java.util.Locale

object VoiceAnswerMatcher {
    private val contractions = mapOf(
        "" to "",
        "you're" to "you are",
        "" to "we are",
        "they're" to "they are",
        "" to "",
        "that's" to "that is",
        "there's" to "there is",
        "" to "do not",
        "doesn't" to "does not",
        "can't" to "can not",
        "" to "will not",
    )

    fun normalize(value: String): String {
        // The US locale keeps lowercasing the same across device languages, and curly apostrophes
        // become straight ones so the contraction keys can match.
        var result = value.lowercase(Locale.US).replace('’', '\'')
        contractions.forEach { (short, long) ->
            result = result.replace(Regex("" + Regex.escape(short) + ""), long)
        }
        return result
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
    }

    fun matches(heard: String, expected: String): Boolean {
        val spoken = normalize(heard)
        val target = normalize(expected)
        // Blank input on either side never matches, even when both sides are blank.
        if (target.isBlank() || spoken.isBlank()) return false
        if (spoken == target) return true
        // Drop a leading article or "please" and a trailing politeness word
        val stripped = spoken
            .replace(Regex("""^(the|a|an|please)\s+|\s+(please|thanks)$"""), "")
        // At most two extra words are allowed, and padding with spaces keeps matches on whole
        // words: with target "red apple", "i want red apple" (4 words) passes, but "i really want
        // a red apple" (6 words) fails.
        return stripped == target || (
            stripped.split(' ').size <= target.split(' ').size + 2 &&
                " $stripped ".contains(" $target ")
            )
    }
}
