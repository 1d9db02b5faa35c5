package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.EnglishData
import ru.tellera.englishtrainer.model.VocabularyCard
import ru.tellera.englishtrainer.model.VoiceRecognitionResult

// Starts a vocabulary session with the screen's captured state.
internal class BeginVocabularySession(
    val data: EnglishData,
    val speechController: SpeechController,
    val tts: TextToSpeech,
    val selectedSlugsDelegate: MutableState<Set<String>>,
    val unmasteredOnlyDelegate: MutableState<Boolean>,
    val preferences: PreferencesStore,
    val statusDelegate: MutableState<String>,
    val listeningDelegate: MutableState<Boolean>,
    val startingMicrophoneDelegate: MutableState<Boolean>,
    val preparingPromptDelegate: MutableState<Boolean>,
    val countDelegate: MutableIntState,
    val deckDelegate: MutableState<List<VocabularyCard>>,
    val correctDelegate: MutableIntState,
    val pausedDelegate: MutableState<Boolean>,
    val activeDelegate: MutableState<Boolean>,
    val resultDelegate: MutableState<VocabularyResult?>,
    val recognitionDelegate: MutableState<VoiceRecognitionResult?>,
    val wordVisibleDelegate: MutableState<Boolean>,
    val listenTokenDelegate: MutableIntState,
) : () -> Unit {
    /**
     * Forwards the state holders themselves, not their values, so each call reads and writes
     * whatever the screen holds at that moment. Because of this, one instance can serve as a click
     * callback across recompositions without seeing stale selections, counts or flags. Arguments
     * go through in constructor order.
     */
    override fun invoke() = beginVocabularySession(
        data,
        speechController,
        tts,
        selectedSlugsDelegate,
        unmasteredOnlyDelegate,
        preferences,
        statusDelegate,
        listeningDelegate,
        startingMicrophoneDelegate,
        preparingPromptDelegate,
        countDelegate,
        deckDelegate,
        correctDelegate,
        pausedDelegate,
        activeDelegate,
        resultDelegate,
        recognitionDelegate,
        wordVisibleDelegate,
        listenTokenDelegate,
    )
}
