package ru.tellera.englishtrainer.model

class FirstAttemptMastery {
    private val answeredKeys = mutableSetOf<String>()

    // Only the first answer for a key can count as mastered
    fun recordAnswer(key: String, isCorrect: Boolean): Boolean =
        answeredKeys.add(key) && isCorrect

    /**
     * Forgets the answered keys, so the next round's first answers count again.
     */
    fun reset() {
        answeredKeys.clear()
    }
}
