package ru.tellera.englishtrainer.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Restores the view's keep-screen-on flag to its earlier value.
class KeepScreenOnRestorer(
    private val view: View,
    private val previous: Boolean
) : DisposableEffectResult {
    /**
     * Restores the saved value rather than false, so an outer keep-screen-on request survives.
     */
    override fun dispose() {
        view.keepScreenOn = previous
    }
}
