/*
 * Releases text-to-speech and the training sounds when the Compose effect that returned this
 * object is disposed; stop runs before shutdown, halting any current utterance first.
 */
package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import ru.tellera.englishtrainer.audio.TrainingSounds

class SpeechAndSoundsDisposer(
    private val tts: TextToSpeech,
    private val trainingSounds: TrainingSounds,
) : DisposableEffectResult {
    override fun dispose() {
        tts.stop()
        tts.shutdown()
        trainingSounds.close()
    }
}
