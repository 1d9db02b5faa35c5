/*
 * Tracks when a spoken answer began and ended. Repeated starts keep the first start time but clear
 * any end, and partial results open the window if it is not yet open.
 */
package ru.tellera.englishtrainer.model

class SpeechAnswerWindow {
    private var startedAt: Long? = null
    private var endedAt: Long? = null

    fun reset() {
        startedAt = null
        endedAt = null
    }

    fun started(now: Long) {
        if (startedAt == null) {
            startedAt = now
        }
        endedAt = null
    }

    fun ended(now: Long) {
        startedAt?.let { endedAt = now }
    }

    fun partial(now: Long) {
        if (startedAt == null) {
            started(now)
        }
    }

    /**
     * Example: with start 0 and end 5000, at 6000 the 1200 ms tail still waits, at 6300 it stops,
     * and from 30000 on it never waits.
     */
    fun shouldWait(now: Long): Boolean {
        val start = startedAt ?: return false
        if (now - start >= MAX_LISTENING_MS) return false
        val end = endedAt ?: return true
        return now - end < TAIL_MS
    }

    companion object {
        private const val TAIL_MS = 1_200L
        private const val MAX_LISTENING_MS = 30_000L
    }
}
