/*
 * Destroys the wrapped speech controller when the Compose effect that returned this object is
 * disposed.
 */
package ru.tellera.englishtrainer.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SpeechControllerDisposer(
    private val speechController: SpeechController
) : DisposableEffectResult {
    override fun dispose() {
        speechController.destroy()
    }
}
