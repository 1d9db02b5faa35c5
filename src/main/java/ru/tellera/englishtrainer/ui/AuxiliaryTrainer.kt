package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import ru.tellera.englishtrainer.audio.TrainingSounds
import ru.tellera.englishtrainer.data.CardReportRepository
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.AuxiliaryAnswers
import ru.tellera.englishtrainer.model.AuxiliaryQuestion
import ru.tellera.englishtrainer.model.EnglishData
import ru.tellera.englishtrainer.model.FirstAttemptMastery
import ru.tellera.englishtrainer.model.QuestionSet

// Auxiliary-verb trainer screen: sets up the remembered state, the text-to-speech and
// card-report plumbing, and the effects, then picks between the explanation dialog,
// the report dialog, the active question view and the setup view.
@Composable
fun AuxiliaryTrainerScreen(
    data: EnglishData,
    preferences: PreferencesStore,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val slugs = remember(data.dataVersion) { data.questionSets.map(QuestionSet::slug).toSet() }
    val selected = remember(data.dataVersion) {
        // Keeps only the stored slugs that still exist in the current data; if none survive, every
        // set is selected rather than none. Recomputed whenever dataVersion changes.
        mutableStateOf(preferences.selected("auxiliary").intersect(slugs).ifEmpty { slugs })
    }
    // A stored count is used when present, otherwise 15.
    val count = remember { mutableIntStateOf(preferences.int("auxiliary.count", 15)) }
    val unmastered = remember { mutableStateOf(preferences.boolean("auxiliary.unmastered", false)) }
    var translation by remember { mutableStateOf(preferences.boolean("auxiliary.translation", false)) }
    var speakQuestion by remember { mutableStateOf(preferences.boolean("auxiliary.speak", false)) }
    val deck = remember { mutableStateOf<List<AuxiliaryQuestion>>(emptyList()) }
    val correct = remember { mutableIntStateOf(0) }
    val active = remember { mutableStateOf(false) }
    val selectedAnswer = remember { mutableStateOf<String?>(null) }
    val answerWasCorrect = remember { mutableStateOf<Boolean?>(null) }
    val showExplanation = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val reportText = remember { mutableStateOf("") }
    val reportMessage = remember { mutableStateOf<String?>(null) }
    val reportSent = remember { mutableStateOf(false) }
    val automaticSpeechPending = remember { mutableStateOf(false) }
    val ttsReady = remember { mutableStateOf(false) }
    val mastery = remember { FirstAttemptMastery() }
    // The current card is always the head of the deck, and null once the deck is empty.
    val current = deck.value.firstOrNull()
    // Pool of answers drawn from every question in the selected sets, rebuilt when the selection
    // or the data version changes.
    val choices = remember(selected.value, data.dataVersion) {
        AuxiliaryAnswers.choices(
            data.questionSets.filter { it.slug in selected.value }
                .flatMap(QuestionSet::questions)
                .map(AuxiliaryQuestion::answer)
        )
    }
    // One choice set per card, kept while the card remains open.
    val cardChoices = remember(current?.key, choices) {
        // No card yields an empty list rather than null.
        current?.let { card ->
            AuxiliaryAnswers.cardChoices(card.answer, choices)
        }.orEmpty()
    }
    val speech = remember {
        // ttsReady stays false until the init callback reports SUCCESS, and automatic speech waits
        // for it. A failed init leaves it false for the life of this screen.
        TextToSpeech(context) { status -> ttsReady.value = status == TextToSpeech.SUCCESS }
    }
    val sounds = remember { TrainingSounds() }
    val reportRepository = remember { CardReportRepository(context.applicationContext) }
    val reportScope = rememberCoroutineScope()
    // Sends at most one pending report each time this screen enters composition.
    LaunchedEffect(reportRepository) {
        reportRepository.flushOnePending()
    }
    // The speech engine and sound player are released when the screen leaves composition. Both are
    // created once per composition, so they are not reused after this.
    DisposableEffect(speech, sounds) {
        onDispose {
            speech.shutdown()
            sounds.release()
        }
    }
    // Speaks the completed sentence once an answer is picked, pausing briefly after a correct one.
    LaunchedEffect(current?.key, selectedAnswer.value, automaticSpeechPending.value, speakQuestion, ttsReady.value) {
        val card = current ?: return@LaunchedEffect
        val answer = selectedAnswer.value
        // Speaks only when all four hold: an answer is picked, automatic speech is pending, the
        // speak option is on and the engine reported ready. Any of these changing relaunches the
        // effect.
        if (answer == null || !automaticSpeechPending.value || !speakQuestion || !ttsReady.value) return@LaunchedEffect
        if (AuxiliaryAnswers.matches(answer, card.answer)) {
            // Pause of 320 ms applies only to a correct pick; a wrong pick is spoken at once.
            delay(320)
        }
        // The pause above can outlast a state change, so the answer and the pending flag are read
        // again here and speech is skipped if either was cleared meanwhile.
        if (current?.key != card.key || selectedAnswer.value == null || !automaticSpeechPending.value) {
            return@LaunchedEffect
        }
        speakText(speech, ttsReady, card.completed)
    }

    // Dialogs also require a current card, so they cannot open against an empty deck.
    if (showExplanation.value && current != null) {
        AlertDialog(
            onDismissRequest = { showExplanation.value = false },
            confirmButton = { TextButton(onClick = { showExplanation.value = false }) { Text("OK") } },
            title = { Text(explanationTitle()) },
            text = { Text(explanationText(current)) }
        )
    }

    if (showReport.value && current != null) {
        CardReportDialog(
            question = current,
            reason = reportText.value,
            onReasonChange = { reportText.value = it },
            sending = reportSent.value,
            feedback = reportMessage.value,
            onDismiss = { dismissReport(reportSent, showReport) },
            onSend = {
                sendReport(current, reportScope, selectedAnswer, reportSent, reportRepository, reportText, reportMessage)
            }
        )
    }

    // An active session with an empty deck falls through to the setup view.
    if (active.value && current != null) {
        ActiveQuestionScreen(
            question = current,
            selectedAnswer = selectedAnswer.value,
            choices = cardChoices,
            deckSize = deck.value.size,
            correct = correct.intValue,
            translation = translation,
            onAnswer = { question, answer ->
                choose(
                    mastery,
                    preferences,
                    sounds,
                    selectedAnswer,
                    deck,
                    answerWasCorrect,
                    correct,
                    automaticSpeechPending,
                    question,
                    answer
                )
            },
            onSpeak = { speakCorrectAnswer(current, automaticSpeechPending, speech, ttsReady) },
            onExplain = { showExplanation.value = true },
            onReport = {
                reportText.value = ""
                reportMessage.value = null
                showReport.value = true
            },
            onNext = {
                next(speech, sounds, deck, answerWasCorrect, automaticSpeechPending, selectedAnswer, showExplanation, active)
            },
            onFinish = {
                finish(speech, automaticSpeechPending, deck, active, selectedAnswer, answerWasCorrect, showExplanation, showReport)
            },
            onRestart = {
                begin(
                    data,
                    speech,
                    mastery,
                    selected,
                    unmastered,
                    preferences,
                    automaticSpeechPending,
                    count,
                    deck,
                    correct,
                    active,
                    selectedAnswer,
                    answerWasCorrect,
                    showExplanation,
                    showReport
                )
            },
            onBack = onBack
        )
    } else {
        QuestionSetupScreen(
            data = data,
            store = preferences,
            selected = selected.value,
            onSelectedChange = { selected.value = it },
            count = count.intValue,
            onCountChange = { count.intValue = it },
            unmasteredOnly = unmastered.value,
            onUnmasteredChange = { unmastered.value = it },
            translation = translation,
            onTranslationChange = { translation = it },
            speakQuestion = speakQuestion,
            onSpeakChange = { speakQuestion = it },
            correct = correct.intValue,
            onBegin = {
                begin(
                    data,
                    speech,
                    mastery,
                    selected,
                    unmastered,
                    preferences,
                    automaticSpeechPending,
                    count,
                    deck,
                    correct,
                    active,
                    selectedAnswer,
                    answerWasCorrect,
                    showExplanation,
                    showReport
                )
            },
            onBack = onBack
        )
    }
}
