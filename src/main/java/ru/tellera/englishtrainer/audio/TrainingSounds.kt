/*
 * Builds short multi-note tones as 16-bit mono PCM at 44.1 kHz and plays each one through a static
 * AudioTrack. Each play call cancels the previous job, synthesises samples, writes them in one go,
 * then waits the tune's length before stopping and releasing the track. After close the scope is
 * cancelled, so later play calls start no sound.
 */
package ru.tellera.englishtrainer.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Synthesises a small set of game sounds directly in memory.
 *
 * Playback runs on Dispatchers.Default; starting a new sound cancels the one that is
 * still playing.
 */
class TrainingSounds {
  /**
   * SupervisorJob keeps one failed playback from cancelling the scope for later sounds.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private var currentPlayback: Job? = null

  /** Plays the short "ready" signal. */
  fun playReady() {
    play(listOf(Note(frequencyHz = 880.0, durationMs = 100)), volume = 0.12)
  }

  /** Plays the short success signal. */
  fun playCorrect() {
    play(
      listOf(
        Note(frequencyHz = 392.0, durationMs = 125),
        Note(frequencyHz = 523.25, durationMs = 210),
      ),
      volume = 0.20,
    )
  }

  /** Plays the end-of-session celebration tune. */
  fun playVictory() {
    play(
      listOf(
        Note(frequencyHz = 523.25, durationMs = 115),
        Note(frequencyHz = 659.25, durationMs = 115),
        Note(frequencyHz = 783.99, durationMs = 145),
        Note(frequencyHz = 1_046.50, durationMs = 260),
      ),
      volume = 0.22,
    )
  }

  /** Cancels the current playback, if any. */
  fun stop() {
    currentPlayback?.cancel()
  }

  /** Cancels the current playback and the playback scope. */
  fun close() {
    currentPlayback?.cancel()
    scope.cancel()
  }

  private fun play(notes: List<Note>, volume: Double) {
    // Cancelling interrupts the old job's delay, so its finally block stops and releases that
    // track.
    currentPlayback?.cancel()
    currentPlayback = scope.launch {
      val samples = createSamples(notes, volume)
      val track = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(samples.size * Short.SIZE_BYTES)
        .build()
      try {
        // In static mode the data is written before play; the buffer size above matches the sample
        // count exactly.
        track.write(samples, 0, samples.size)
        track.play()
        // For playCorrect: (125+28)+(210+28)=391 ms, plus a 100 ms margin, so the job waits 491
        // ms.
        val totalMs = notes.sumOf { note -> note.durationMs + GapMs }
        delay(totalMs + 100L)
      } finally {
        // stop can throw if the track never initialised; wrapping it lets release still run.
        runCatching { track.stop() }
        track.release()
      }
    }
  }

  private fun createSamples(notes: List<Note>, volume: Double): ShortArray {
    // Each note reserves its duration plus a 28 ms gap; gap samples stay zero, giving silence
    // between notes.
    val totalSamples = notes.sumOf { note ->
      millisecondsToSamples(note.durationMs + GapMs)
    }
    val samples = ShortArray(totalSamples)
    var writeIndex = 0
    notes.forEach { note ->
      val noteSamples = millisecondsToSamples(note.durationMs)
      val attackSamples = millisecondsToSamples(12)
      for (index in 0 until noteSamples) {
        // Progress runs from 0 toward 1 over the note and drives the decay, which ends near
        // exp(-2.6), about 7% of peak.
        val progress = index.toDouble() / noteSamples.coerceAtLeast(1)
        // A linear 12 ms (529-sample) fade-in avoids a click at the note start.
        val attack =
          (index.toDouble() / attackSamples.coerceAtLeast(1)).coerceIn(0.0, 1.0)
        val release = exp(-2.6 * progress)
        val envelope = attack * release
        // The phase restarts at zero for every note because index counts from the note's own
        // start.
        val angle = 2.0 * PI * note.frequencyHz * index / SampleRate
        // Harmonic weights sum to 1.0, so with envelope at most 1 the peak stays at volume times
        // Short.MAX_VALUE and fits a Short.
        val tone = (sin(angle) * 0.78) + (sin(angle * 2.0) * 0.16) +
          (sin(angle * 3.0) * 0.06)
        val sample = (tone * envelope * volume * Short.MAX_VALUE.toDouble()).toInt()
          .toShort()
        samples[writeIndex + index] = sample
      }
      // Advancing by note plus gap stays in bounds because the array was sized from the same sums.
      writeIndex += millisecondsToSamples(note.durationMs + GapMs)
    }
    return samples
  }

  /**
   * Integer division truncates; for example 28 ms gives 1234 samples.
   */
  private fun millisecondsToSamples(milliseconds: Int): Int =
    milliseconds * SampleRate / 1_000

  private data class Note(val frequencyHz: Double, val durationMs: Int)

  private companion object {
    const val SampleRate = 44_100
    const val GapMs = 28
  }
}
