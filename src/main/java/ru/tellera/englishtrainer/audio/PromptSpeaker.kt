/*
 * Speaks one prompt and suspends until the engine reports the outcome, turning listener callbacks
 * into a Boolean result.
 */
package ru.tellera.englishtrainer.audio

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Speaks a Russian sentence through [TextToSpeech] and waits up to 15 seconds for
 * the engine to finish.
 *
 * Returns false if the language is unavailable, the engine reports an error or the
 * wait times out. The listener is cleared and the engine stopped afterwards.
 */
suspend fun speakRussianPrompt(
  tts: TextToSpeech,
  text: String,
): Boolean {
  val language = tts.setLanguage(Locale.forLanguageTag("ru-RU"))
  // setLanguage returns a negative code when the language is missing or unsupported.
  if (language < 0) return false

  tts.setSpeechRate(0.90f)
  // A unique id lets the listener ignore callbacks for other utterances.
  val utteranceId = "prompt-${System.nanoTime()}"
  return try {
    withTimeoutOrNull(15_000) {
      suspendCancellableCoroutine { continuation ->
        tts.setOnUtteranceProgressListener(
          object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit

            override fun onDone(id: String?) {
              // The isActive check prevents a second resume after an error or timeout has already
              // ended the wait.
              if (id == utteranceId && continuation.isActive) continuation.resume(true)
            }

            @Suppress("DEPRECATION")
            override fun onError(id: String?) {
              if (id == utteranceId && continuation.isActive) continuation.resume(false)
            }
          },
        )
        val queued = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
        // Without this synchronous failure check the coroutine would wait the full 15 seconds.
        if (queued == TextToSpeech.ERROR && continuation.isActive) {
          continuation.resume(false)
        }
      }
    } ?: false
  } finally {
    // Also runs on timeout or cancellation, so late callbacks find no listener.
    tts.setOnUtteranceProgressListener(null)
    tts.stop()
  }
}
