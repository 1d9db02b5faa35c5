/*
 * Immutable snapshot of a speech transcript that stops changing once marked final; only final
 * transcripts are checked against answers.
 */
package ru.tellera.englishtrainer.model

data class VoiceRecognitionResult(
    val transcript: String = "",
    val isFinal: Boolean = false,
) {
    fun matches(answers: List<String>): Boolean =
        isFinal && answers.any { VoiceAnswerMatcher.matches(transcript, it) }

    fun update(candidates: List<String>, markFinal: Boolean): VoiceRecognitionResult {
        // Once final, later updates are ignored, and an empty non-final candidate keeps the
        // previous partial transcript.
        if (isFinal) return this
        val spoken = candidates.firstOrNull().orEmpty().trim()
        if (!markFinal && spoken.isEmpty()) return this
        return VoiceRecognitionResult(
            transcript = spoken,
            isFinal = markFinal,
        )
    }
}
