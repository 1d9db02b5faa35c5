/*
 * Bundles the collaborators and Compose state holders that a vocabulary session needs into one
 * object that implements () -> Unit, so it can be passed wherever a no-argument callback is
 * expected. Each constructor argument is stored unchanged and handed on, in the same order, to
 * beginVocabularySession when the object is invoked. The state holders are shared by reference, so
 * whatever that function writes into them is seen by the screen that owns them.
 */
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
    val selectedSlugs: MutableState<Set<String>>,
    val unmasteredOnly: MutableState<Boolean>,
    val preferences: PreferencesStore,
    val status: MutableState<String>,
    val listening: MutableState<Boolean>,
    val startingMicrophone: MutableState<Boolean>,
    val preparingPrompt: MutableState<Boolean>,
    val count: MutableIntState,
    val deck: MutableState<List<VocabularyCard>>,
    val correct: MutableIntState,
    val paused: MutableState<Boolean>,
    val active: MutableState<Boolean>,
    val result: MutableState<VocabularyResult?>,
    val recognition: MutableState<VoiceRecognitionResult?>,
    val wordVisible: MutableState<Boolean>,
    val listenToken: MutableIntState,
) : () -> Unit {
    /**
     * The holders themselves are passed rather than their current values, so
     * beginVocabularySession reads and updates the state as it stands at the moment of invocation.
     */
    override fun invoke() = beginVocabularySession(
        data,
        speechController,
        tts,
        selectedSlugs,
        unmasteredOnly,
        preferences,
        status,
        listening,
        startingMicrophone,
        preparingPrompt,
        count,
        deck,
        correct,
        paused,
        active,
        result,
        recognition,
        wordVisible,
        listenToken,
    )
}
