/*
 * Replaces AudioTrack's native short-array write in Robolectric. Returning sizeInShorts reports
 * that every sample offered was written, and no sound data is kept.
 */
package ru.tellera.englishtrainer

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Stand-in for the device's audio output (src/test/resources/robolectric.properties): Robolectric's
 * AudioTrack takes 16-bit samples only as bytes, so a static track written as shorts (TrainingSounds)
 * would never become playable.
 */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int =
        sizeInShorts
}
