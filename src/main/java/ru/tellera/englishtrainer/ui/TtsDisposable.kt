/*
 * A Compose disposal result that releases text-to-speech and training sounds when the effect
 * leaves composition.
 */
package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import ru.tellera.englishtrainer.audio.TrainingSounds

internal class TtsDisposable(
    private val tts: TextToSpeech,
    private val trainingSounds: TrainingSounds,
) : DisposableEffectResult {
    override fun dispose() {
        // Halts any current utterance before the engine is shut down.
        tts.stop()
        tts.shutdown()
        trainingSounds.close()
    }
}
