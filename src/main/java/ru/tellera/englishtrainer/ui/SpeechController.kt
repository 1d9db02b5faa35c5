/*
 * Wraps Android's SpeechRecognizer so that only one listening session is live at a time, and
 * forwards its events to the constructor callbacks. listen() first discards any earlier recognizer
 * through cancel(). It then creates a new recognizer and captures the current generation, and each
 * listener callback compares against that captured value. awaitingResult closes the session after
 * the first result or error, so each session reports onText or onFailure once at most. stop() asks
 * the recognizer to finish, while cancel() and destroy() throw it away.
 */
package ru.tellera.englishtrainer.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

internal class SpeechController(
    private val context: Context,
    val onReady: () -> Unit,
    val onText: (List<String>) -> Unit,
    val onPartialText: (List<String>) -> Unit,
    val onSpeechStarted: () -> Unit,
    val onSpeechEnded: () -> Unit,
    val onFailure: (Int) -> Unit,
) {
    private var recognizer: SpeechRecognizer? = null
    /**
     * True from listen() until a result, an error or cancel(). Once it is false, speech-start,
     * speech-end and partial callbacks are dropped as well.
     */
    private var awaitingResult = false

    // Bumped on every cancel so callbacks from an older recognizer are ignored.
    private var generation = 0

    fun listen() {
        cancel()
        // This is read after cancel() has bumped generation. For example, the first listen() makes
        // generation 1 and the second makes it 2, so the first listener's events no longer match.
        val request = generation
        try {
            val created = SpeechRecognizer.createSpeechRecognizer(context)
            recognizer = created
            awaitingResult = true
            created.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    // Checks only the generation, not awaitingResult.
                    if (request == generation) {
                        onReady()
                    }
                }
                override fun onBeginningOfSpeech() {
                    if (request == generation && awaitingResult) {
                        onSpeechStarted()
                    }
                }
                override fun onEndOfSpeech() {
                    if (request == generation && awaitingResult) {
                        onSpeechEnded()
                    }
                }
                override fun onResults(results: Bundle?) {
                    if (request == generation && awaitingResult) {
                        // Cleared before onText so that a later onError from the same recognizer
                        // is ignored.
                        awaitingResult = false
                        // A missing bundle or key gives an empty list, never null.
                        onText(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
                    }
                }
                override fun onError(error: Int) {
                    if (request == generation && awaitingResult) {
                        awaitingResult = false
                        onFailure(error)
                    }
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    if (request == generation && awaitingResult) {
                        onPartialText(partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
                    }
                }
                override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            val listenIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
                // Asks for up to five alternative transcriptions.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                // Without this, onPartialResults would not be called.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            }
            created.startListening(listenIntent)
        } catch (_: Exception) {
            // Bumps generation, so any callbacks from the half-started recognizer are ignored. The
            // failure is then reported as ERROR_CLIENT.
            cancel()
            onFailure(SpeechRecognizer.ERROR_CLIENT)
        }
    }

    fun stop() {
        // Does nothing once the session has already ended, for example after a result.
        if (awaitingResult) {
            try {
                recognizer?.stopListening()
            } catch (_: Exception) {
                cancel()
                onFailure(SpeechRecognizer.ERROR_CLIENT)
            }
        }
    }

    fun cancel() {
        generation += 1
        awaitingResult = false
        val old = recognizer
        recognizer = null
        // The field is cleared first. Each call is wrapped separately so that a throwing cancel()
        // still lets destroy() run.
        runCatching { old?.cancel() }
        runCatching { old?.destroy() }
    }

    fun destroy() {
        cancel()
    }
}
