package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.tellera.englishtrainer.audio.TrainingSounds
import ru.tellera.englishtrainer.data.CardReportRepository
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.AuxiliaryAnswers
import ru.tellera.englishtrainer.model.AuxiliaryQuestion
import ru.tellera.englishtrainer.model.EnglishData
import ru.tellera.englishtrainer.model.FirstAttemptMastery
import java.util.Locale

@Composable
fun AuxiliaryTrainerScreen(
    data: EnglishData,
    preferences: PreferencesStore,
    sounds: TrainingSounds,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { CardReportRepository(context) }
    val mastery = remember { FirstAttemptMastery() }
    // Every question set starts out selected.
    var selectedSlugs by remember { mutableStateOf(data.questionSets.map { it.slug }.toSet()) }
    var currentCount by remember { mutableIntStateOf(10) }
    var unmasteredOnly by remember { mutableStateOf(false) }
    var showHints by remember { mutableStateOf(false) }
    var helpShown by remember { mutableStateOf(false) }
    var questions by remember { mutableStateOf<List<AuxiliaryQuestion>>(emptyList()) }
    var correctCount by remember { mutableIntStateOf(0) }
    var active by remember { mutableStateOf(false) }
    var chosenAnswer by remember { mutableStateOf<String?>(null) }
    var lastCorrect by remember { mutableStateOf<Boolean?>(null) }
    var resultShown by remember { mutableStateOf(false) }
    var panelOpen by remember { mutableStateOf(false) }
    var typedInput by remember { mutableStateOf("") }
    var hintText by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var awaitingNext by remember { mutableStateOf(false) }
    var ttsReady by remember { mutableStateOf(false) }
    // The engine becomes usable only after it reports a successful initialisation.
    val speech = remember {
        TextToSpeech(context) { status -> ttsReady = status == TextToSpeech.SUCCESS }
    }
    // The engine is stopped and released when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            speech.stop()
            speech.shutdown()
        }
    }
    fun speak(text: String) {
        // Until initialisation succeeds, calls are dropped rather than queued.
        if (!ttsReady) return
        speech.setLanguage(Locale.US)
        speech.setSpeechRate(0.88f)
        // QUEUE_FLUSH cuts off anything still being spoken, and the nanoTime suffix gives every
        // utterance a distinct id.
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "question-${System.nanoTime()}")
    }
    fun speakCorrectAnswer(question: AuxiliaryQuestion?) {
        if (question == null) return
        awaitingNext = false
        speak(question.completed)
    }

    fun begin() {
        val chosen = data.questionSets.filter { it.slug in selectedSlugs }.flatMap { it.questions }.let { all ->
            if (unmasteredOnly) all.filter { preferences.progress("auxiliary", it.key) < 3 } else all
        }
        // canStart only checks that a selected set is non-empty, so this filter can still leave
        // nothing; begin() then does nothing and no session starts.
        if (chosen.isEmpty()) return
        awaitingNext = false
        // This stops the previous question's audio from playing over the new session.
        speech.stop()
        // A requested count of 10 with 4 matching questions gives a session of 4.
        questions = chosen.shuffled().take(currentCount.coerceAtMost(chosen.size))
        mastery.reset()
        correctCount = 0
        active = true
        chosenAnswer = null
        lastCorrect = null
        resultShown = false
        panelOpen = false
    }

    fun finish() {
        speech.stop()
        awaitingNext = false
        questions = emptyList()
        active = false
        chosenAnswer = null
        lastCorrect = null
        resultShown = false
        panelOpen = false
    }

    fun choose(question: AuxiliaryQuestion, option: String) {
        // Only the first answer to the question currently on screen counts.
        if (chosenAnswer != null || questions.firstOrNull()?.key != question.key) return
        chosenAnswer = option
        val correct = AuxiliaryAnswers.matches(option, question.answer)
        lastCorrect = correct
        // Mastery is saved only when recordAnswer returns true; its tracking is cleared on every
        // begin(), so it covers the current session only.
        if (mastery.recordAnswer(question.key, correct)) preferences.markMastered("auxiliary", question.key)
        if (correct) { correctCount += 1; sounds.playCorrect() }
        awaitingNext = true
    }

    fun next() {
        val current = questions.firstOrNull() ?: return
        // A wrong answer sends the question to the back of the queue, so the session ends only
        // once every question has been answered correctly. For example, with [A, B, C] and A
        // answered wrongly, the queue becomes [B, C, A].
        val remaining = if (lastCorrect == true) questions.drop(1) else questions.drop(1) + current
        awaitingNext = false
        speech.stop()
        questions = remaining
        chosenAnswer = null
        lastCorrect = null
        resultShown = false
        // Emptying the queue is the only way to get the victory sound; leaving early through
        // finish() skips it.
        if (remaining.isEmpty()) { active = false; sounds.playVictory() }
    }

    TrainerScaffold(
        title = "Вспомогательные глаголы",
        onBack = { if (active) finish() else onClose() }
    ) { modifier ->
        if (active) {
            val question = questions.firstOrNull()
            Column(modifier.fillMaxSize().padding(20.dp)) {
                if (question != null) {
                    Text(question.questionEn, fontSize = 26.sp, lineHeight = 34.sp)
                    // Keyed by the question key, the option order stays fixed across
                    // recompositions. It is reshuffled when a different question comes up, but not
                    // when a requeued question is the only one left, because the key does not
                    // change.
                    val options = remember(question.key) { listOf(question.answer, question.distractor).shuffled() }
                    options.forEach { option ->
                        Button(onClick = { choose(question, option) }, enabled = chosenAnswer == null) {
                            Text(option)
                        }
                    }
                    if (chosenAnswer != null) {
                        TextButton(onClick = { speakCorrectAnswer(question) }) { Text("Произнести") }
                        TextButton(onClick = { resultShown = true }) { Text("Разбор") }
                        TextButton(onClick = {
                            typedInput = ""
                            hintText = null
                            panelOpen = true
                        }) { Text("Сообщить об ошибке") }
                        Button(onClick = { next() }) { Text("Дальше") }
                    }
                }
            }
            if (resultShown && question != null) {
                AlertDialog(
                    onDismissRequest = { resultShown = false },
                    confirmButton = {
                        TextButton(onClick = { resultShown = false }) { Text("Закрыть") }
                    },
                    text = {
                        Text(
                            question.explanation,
                            Modifier.verticalScroll(rememberScrollState()),
                            textAlign = TextAlign.Justify,
                            lineHeight = 22.sp
                        )
                    }
                )
            }
            if (panelOpen && question != null) {
                AlertDialog(
                    onDismissRequest = { if (!loading) panelOpen = false },
                    confirmButton = {
                        TextButton(onClick = {
                            val answer = chosenAnswer
                            loading = true
                            scope.launch {
                                hintText = repository.report(question, answer, typedInput)
                                loading = false
                            }
                        }, enabled = !loading) { Text("Отправить") }
                    },
                    text = {
                        Column {
                            // Typed text is cut off at 1000 characters.
                            OutlinedTextField(value = typedInput, onValueChange = { typedInput = it.take(1000) })
                            hintText?.let { Text(it) }
                        }
                    }
                )
            }
        } else {
            Column(modifier.fillMaxSize()) { StartComposerForm(
                setCounts = data.questionSets.map { StartSetCount(it.slug, it.title, it.questions.size) },
                selectedSlugs = selectedSlugs,
                onSelectedSlugsChange = { selectedSlugs = it },
                questionCount = currentCount,
                onQuestionCountChange = { currentCount = it },
                unmasteredOnly = unmasteredOnly,
                onUnmasteredOnlyChange = { unmasteredOnly = it },
                showHints = showHints,
                onShowHintsChange = { showHints = it },
                helpShown = helpShown,
                onHelpShownChanged = { helpShown = it },
                canStart = selectedSlugs.any { selectedSlug -> data.questionSets.any { it.slug == selectedSlug && it.questions.isNotEmpty() } },
                onStart = ::begin
            ) }
        }
    }
}
