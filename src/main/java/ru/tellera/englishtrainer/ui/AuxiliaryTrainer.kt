/*
 * Runs a drill of gap-fill questions on auxiliary verbs. A setup form picks question sets, a card
 * count and filters, and starting builds a shuffled deck. The head of the deck is the card on
 * screen. Each answer is checked with AuxiliaryAnswers.matches. First-attempt results go through
 * FirstAttemptMastery into PreferencesStore, and a wrong card goes back into the deck. The session
 * ends when the deck is empty. Text-to-speech reads the completed sentence, and card reports are
 * sent from a coroutine. One screen overload keeps its state in remembered holders passed to
 * top-level helpers; the other keeps it in local delegated variables with local functions.
 */
package ru.tellera.englishtrainer.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
    // The context is used to create the speech engine and, through its application context, the
    // report repository.
    val context = LocalContext.current
    // Keyed on data.dataVersion, so the slug set is rebuilt only when the loaded data changes.
    val slugs = remember(data.dataVersion) { data.questionSets.map(QuestionSet::slug).toSet() }
    // The saved selection is intersected with the slugs that exist now, so slugs of removed sets
    // drop out. If nothing survives, every set is selected. Example: saved {a, x} with slugs {a,
    // b} gives {a}; saved {x} gives {a, b}.
    val selected = remember(data.dataVersion) {
        mutableStateOf(preferences.selected(MODE).intersect(slugs).ifEmpty { slugs })
    }
    // Read under the key "auxiliary.count" with 15 passed as the fallback; QuestionSetupContent
    // writes the same key whenever the count changes.
    val count = remember { mutableIntStateOf(preferences.int("$MODE.count", 15)) }
    val unmastered = remember { mutableStateOf(preferences.boolean("$MODE.unmastered", false)) }
    // These two flags are delegated vars because only lambdas in this function write them. The
    // other states stay as holder objects because the top-level helpers below write into them.
    var translation by remember { mutableStateOf(preferences.boolean("$MODE.translation", false)) }
    var speakQuestion by remember { mutableStateOf(preferences.boolean("$MODE.speak", false)) }
    // The deck works as a queue: its first element is the card on screen, and next() removes it or
    // moves it to the back.
    val deck = remember { mutableStateOf<List<AuxiliaryQuestion>>(emptyList()) }
    val correct = remember { mutableIntStateOf(0) }
    val active = remember { mutableStateOf(false) }
    // Null means the current card is still unanswered; choose() refuses a second answer while this
    // is non-null.
    val selectedAnswer = remember { mutableStateOf<String?>(null) }
    val answerWasCorrect = remember { mutableStateOf<Boolean?>(null) }
    val showExplanation = remember { mutableStateOf(false) }
    val showReport = remember { mutableStateOf(false) }
    val reportText = remember { mutableStateOf("") }
    val reportMessage = remember { mutableStateOf<String?>(null) }
    val reportSending = remember { mutableStateOf(false) }
    // Set by choose(). Cleared by manual speaking, next(), finish() and begin(). The speech effect
    // below speaks only while it is true.
    val automaticSpeechPending = remember { mutableStateOf(false) }
    // Written from the engine's init callback; speakText drops every call until it is true.
    val ttsReady = remember { mutableStateOf(false) }
    // One tracker per composition. begin() resets it, so first-attempt tracking starts over with
    // each session.
    val mastery = remember { FirstAttemptMastery() }
    // Recomputed on every recomposition from the deck head; null between sessions.
    val current = deck.value.firstOrNull()
    // The pool of answers from every question in the selected sets, rebuilt when the selection or
    // the data changes, is handed to AuxiliaryAnswers.choices.
    val choices = remember(selected.value, data.dataVersion) {
        AuxiliaryAnswers.choices(
            data.questionSets.filter { it.slug in selected.value }
                .flatMap(QuestionSet::questions)
                .map(AuxiliaryQuestion::answer)
        )
    }
    // One choice set per card, kept while the card remains open.
    val cardChoices = remember(current?.key, choices) {
        // Without a card the list is empty, so no answer buttons can be built.
        current?.let { card ->
            AuxiliaryAnswers.cardChoices(card.answer, choices)
        }.orEmpty()
    }
    // Created once per composition. The callback may arrive later, and until then ttsReady stays
    // false.
    val speech = remember {
        TextToSpeech(context) { status -> ttsReady.value = status == TextToSpeech.SUCCESS }
    }
    val sounds = remember { TrainingSounds() }
    // Built from the application context rather than the screen's context.
    val reportRepository = remember { CardReportRepository(context.applicationContext) }
    val reportScope = rememberCoroutineScope()
    // Runs once when the screen enters composition and asks the repository to flush one pending
    // report.
    LaunchedEffect(reportRepository) {
        reportRepository.flushOnePending()
    }
    // On leaving composition the engine is shut down and the sounds are closed; neither may be
    // used after this.
    DisposableEffect(speech, sounds) {
        onDispose {
            speech.shutdown()
            sounds.close()
        }
    }
    // Speaks the completed sentence once an answer is picked, pausing briefly after a correct one.
    LaunchedEffect(current?.key, selectedAnswer.value, automaticSpeechPending.value, speakQuestion, ttsReady.value) {
        // There is nothing to speak between sessions.
        val card = current ?: return@LaunchedEffect
        val answer = selectedAnswer.value
        // All four gates must hold: a chosen answer, a pending flag raised by choose(), the speak
        // option switched on and a ready engine.
        if (answer == null || !automaticSpeechPending.value || !speakQuestion || !ttsReady.value) return@LaunchedEffect
        // Only a correct answer waits 320 ms, so the completed sentence follows the correct-answer
        // sound instead of overlapping it.
        if (AuxiliaryAnswers.matches(answer, card.answer)) {
            delay(320)
        }
        // The holders are read again after the pause. Pressing "speak" during the delay clears the
        // pending flag and stops the sentence from being spoken twice. A change of any effect key
        // cancels the delay outright.
        if (current?.key != card.key || selectedAnswer.value == null || !automaticSpeechPending.value) {
            return@LaunchedEffect
        }
        // Speaks the full sentence with the gap filled in.
        speakText(speech, ttsReady, card.completed)
    }

    // The explanation dialog is composed on top of whichever main view follows.
    if (showExplanation.value && current != null) {
        AlertDialog(
            onDismissRequest = { showExplanation.value = false },
            confirmButton = { TextButton(onClick = { showExplanation.value = false }) { Text("OK") } },
            title = { Text(explanationTitle()) },
            text = { Text(explanationText(current)) }
        )
    }

    // Submitting passes the current card and the chosen answer to sendReport. Dismissal goes
    // through dismissReport, which keeps the dialog open while a send is running.
    if (showReport.value && current != null) {
        CardReportDialog(
            question = current,
            comment = reportText.value,
            onCommentChanged = { reportText.value = it },
            inProgress = reportSending.value,
            resultMessage = reportMessage.value,
            onDismiss = { dismissReport(reportSending, showReport) },
            onSubmit = {
                sendReport(current, reportScope, selectedAnswer, reportSending, reportRepository, reportText, reportMessage)
            }
        )
    }

    // The question view needs both a running session and a card. Any other combination falls
    // through to the setup view.
    if (active.value && current != null) {
        // onRestart calls begin() with the same holders, so a new deck is drawn from the current
        // selection and filters without returning to setup.
        ActiveQuestionScreen(
            question = current,
            selectedAnswer = selectedAnswer.value,
            answerChoices = cardChoices,
            remaining = deck.value.size,
            correct = correct.intValue,
            showTranslation = translation,
            onChoose = { question, answer ->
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
            onSpeakCorrect = { speakCorrectAnswer(current, automaticSpeechPending, speech, ttsReady) },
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
        // completedCorrect is left untouched by finish() and next(), so after a session with at
        // least one correct answer the setup view shows its "finished" wording.
        QuestionSetupScreen(
            data = data,
            preferences = preferences,
            selectedSlugs = selected.value,
            onSelectedSlugsChanged = { selected.value = it },
            count = count.intValue,
            onCountChanged = { count.intValue = it },
            unmasteredOnly = unmastered.value,
            onUnmasteredChanged = { unmastered.value = it },
            showTranslation = translation,
            onTranslationChanged = { translation = it },
            speakQuestion = speakQuestion,
            onSpeakChanged = { speakQuestion = it },
            completedCorrect = correct.intValue,
            onStart = {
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

// Speaks text in US English; until the engine reports ready, calls are dropped rather than queued.
private fun speakText(speech: TextToSpeech, ttsReady: MutableState<Boolean>, text: String) {
    if (!ttsReady.value) return
    // Language and rate are set again before every utterance.
    speech.setLanguage(Locale.US)
    speech.setSpeechRate(0.88f)
    // QUEUE_FLUSH cuts off any speech in progress. The nanoTime suffix gives each utterance its
    // own id.
    speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "question-${System.nanoTime()}")
}

/**
 * The manual "speak" action clears the pending flag first, so the automatic effect cannot repeat
 * the sentence after its delay.
 */
private fun speakCorrectAnswer(
    question: AuxiliaryQuestion,
    automaticSpeechPending: MutableState<Boolean>,
    speech: TextToSpeech,
    ttsReady: MutableState<Boolean>
) {
    automaticSpeechPending.value = false
    speakText(speech, ttsReady, question.completed)
}

/**
 * Russian title of the explanation dialog.
 */
private fun explanationTitle(): String = "Объяснение"

private fun explanationText(question: AuxiliaryQuestion): String = question.explanation

// The dialog stays open while a report is being sent.
private fun dismissReport(reportSending: MutableState<Boolean>, showReport: MutableState<Boolean>) {
    if (!reportSending.value) showReport.value = false
}

private fun sendReport(
    question: AuxiliaryQuestion,
    scope: CoroutineScope,
    selectedAnswer: MutableState<String?>,
    reportSending: MutableState<Boolean>,
    repository: CardReportRepository,
    reportText: MutableState<String>,
    reportMessage: MutableState<String?>
) {
    // The flag is raised before the coroutine starts, so the dialog's buttons and field disable on
    // the same frame.
    reportSending.value = true
    // A report sent before any answer carries an empty string as the chosen answer.
    val answer = selectedAnswer.value.orEmpty()
    // The coroutine receives the comment, message and sending-flag holders and can update the open
    // dialog through them.
    scope.launch { submitAuxiliaryReport(repository, question, answer, reportText, reportMessage, reportSending) }
}

/**
 * Starts a session from the chosen sets and filters. It does nothing when the pool is empty, and
 * otherwise resets all per-card state.
 */
private fun begin(
    data: EnglishData,
    speech: TextToSpeech,
    mastery: FirstAttemptMastery,
    selected: MutableState<Set<String>>,
    unmastered: MutableState<Boolean>,
    preferences: PreferencesStore,
    automaticSpeechPending: MutableState<Boolean>,
    count: MutableIntState,
    deck: MutableState<List<AuxiliaryQuestion>>,
    correct: MutableIntState,
    active: MutableState<Boolean>,
    selectedAnswer: MutableState<String?>,
    answerWasCorrect: MutableState<Boolean?>,
    showExplanation: MutableState<Boolean>,
    showReport: MutableState<Boolean>
) {
    // With "unmastered only" on, questions whose stored progress is 3 or more are dropped, the
    // same threshold the setup list counts as mastered. Example: 40 questions with 12 at progress
    // 3 leave a pool of 28.
    val chosen = data.questionSets.filter { it.slug in selected.value }.flatMap { it.questions }.let { all ->
        if (unmastered.value) all.filter { preferences.progress(MODE, it.key) < 3 } else all
    }
    // Nothing left after the filters: no session starts.
    if (chosen.isEmpty()) return
    // Speech is stopped and the flag cleared so nothing from a previous card is spoken over the
    // new deck.
    automaticSpeechPending.value = false
    speech.stop()
    // take() returns the whole shuffled pool when it is smaller than the count: a count of 50 with
    // a pool of 28 gives 28 cards.
    deck.value = chosen.shuffled().take(count.intValue)
    mastery.reset()
    // Only begin() resets the correct count.
    correct.intValue = 0
    active.value = true
    selectedAnswer.value = null
    answerWasCorrect.value = null
    showExplanation.value = false
    showReport.value = false
}

/**
 * Ends a session early. The deck is emptied and the view returns to setup, and the correct count
 * is kept for the setup view's wording.
 */
private fun finish(
    speech: TextToSpeech,
    automaticSpeechPending: MutableState<Boolean>,
    deck: MutableState<List<AuxiliaryQuestion>>,
    active: MutableState<Boolean>,
    selectedAnswer: MutableState<String?>,
    answerWasCorrect: MutableState<Boolean?>,
    showExplanation: MutableState<Boolean>,
    showReport: MutableState<Boolean>
) {
    speech.stop()
    automaticSpeechPending.value = false
    deck.value = emptyList()
    active.value = false
    selectedAnswer.value = null
    answerWasCorrect.value = null
    showExplanation.value = false
    showReport.value = false
}

/**
 * Records the first answer to the card on screen: it checks the answer, updates mastery and the
 * score, and flags the sentence for speaking.
 */
private fun choose(
    mastery: FirstAttemptMastery,
    preferences: PreferencesStore,
    sounds: TrainingSounds,
    selectedAnswer: MutableState<String?>,
    deck: MutableState<List<AuxiliaryQuestion>>,
    answerWasCorrect: MutableState<Boolean?>,
    correct: MutableIntState,
    automaticSpeechPending: MutableState<Boolean>,
    question: AuxiliaryQuestion,
    answer: String
) {
    // Only the first answer to the question currently on screen counts.
    if (selectedAnswer.value != null || deck.value.firstOrNull()?.key != question.key) return
    // Once set, this locks the card: later calls return early, and the speech effect and next()
    // read it.
    selectedAnswer.value = answer
    val isCorrect = AuxiliaryAnswers.matches(answer, question.answer)
    answerWasCorrect.value = isCorrect
    // When the tracker reports a mastered question for this first answer, the question is marked
    // mastered in preferences under MODE.
    if (mastery.recordAnswer(question.key, isCorrect)) preferences.markMastered(MODE, question.key)
    // The score counts correct answers, one per card. A card first missed and later answered right
    // on its retry adds 1.
    if (isCorrect) { correct.intValue += 1; sounds.playCorrect() }
    // Raising the flag last lets the speech effect run with the answer already stored.
    automaticSpeechPending.value = true
}

/**
 * Advances the deck after an answer, requeues a missed card, and ends the session with the victory
 * sound when nothing is left.
 */
private fun next(
    speech: TextToSpeech,
    sounds: TrainingSounds,
    deck: MutableState<List<AuxiliaryQuestion>>,
    answerWasCorrect: MutableState<Boolean?>,
    automaticSpeechPending: MutableState<Boolean>,
    selectedAnswer: MutableState<String?>,
    showExplanation: MutableState<Boolean>,
    active: MutableState<Boolean>
) {
    // An empty deck has nothing to advance.
    val current = deck.value.firstOrNull() ?: return
    // A wrong answer sends the question to the back of the deck.
    val remaining = if (answerWasCorrect.value == true) deck.value.drop(1) else deck.value.drop(1) + current
    automaticSpeechPending.value = false
    speech.stop()
    deck.value = remaining
    selectedAnswer.value = null
    answerWasCorrect.value = null
    showExplanation.value = false
    // Emptying the deck switches back to setup and plays the victory sound; the score survives for
    // the setup view.
    if (remaining.isEmpty()) { active.value = false; sounds.playVictory() }
}

/**
 * Variant of the screen with no saved settings: all sets start selected, with 10 questions. Its
 * state lives in delegated vars, and local functions mirror the top-level helpers. The sounds
 * object comes from the caller and is not closed here.
 */
@Composable
fun AuxiliaryTrainerScreen(
    data: EnglishData,
    preferences: PreferencesStore,
    sounds: TrainingSounds,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This repository is built from the screen's own context.
    val repository = remember { CardReportRepository(context) }
    val mastery = remember { FirstAttemptMastery() }
    // Initial selection is every set; nothing is read from or saved to preferences for these
    // settings.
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
    // The report states are held as objects and also delegated, because submitAuxiliaryReport
    // takes the holders while the dialog reads and writes the plain vars.
    val reportCommentState = remember { mutableStateOf("") }
    var reportComment by reportCommentState
    val reportResultState = remember { mutableStateOf<String?>(null) }
    var reportResult by reportResultState
    val reportInProgressState = remember { mutableStateOf(false) }
    var reportInProgress by reportInProgressState
    // Raised by choose() and cleared by speakCorrectAnswer, begin, finish and next.
    var awaitingNext by remember { mutableStateOf(false) }
    var ttsReady by remember { mutableStateOf(false) }
    // The engine becomes usable only after it reports a successful initialisation.
    val speech = remember {
        TextToSpeech(context) { status -> ttsReady = status == TextToSpeech.SUCCESS }
    }
    // Keyed on Unit, so disposal happens once, when the screen leaves composition. Speech is
    // stopped before the engine is shut down.
    DisposableEffect(Unit) {
        onDispose {
            speech.stop()
            speech.shutdown()
        }
    }
    // Same behaviour as speakText, reading the local readiness flag.
    fun speak(text: String) {
        if (!ttsReady) return
        speech.setLanguage(Locale.US)
        speech.setSpeechRate(0.88f)
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "question-${System.nanoTime()}")
    }
    // A null question is ignored.
    fun speakCorrectAnswer(question: AuxiliaryQuestion?) {
        if (question == null) return
        awaitingNext = false
        speak(question.completed)
    }

    // Same pool rules as the top-level begin(), with progress below 3 for "unmastered only".
    fun begin() {
        val chosen = data.questionSets.filter { it.slug in selectedSlugs }.flatMap { it.questions }.let { all ->
            if (unmasteredOnly) all.filter { preferences.progress(MODE, it.key) < 3 } else all
        }
        if (chosen.isEmpty()) return
        awaitingNext = false
        speech.stop()
        // The count is capped at the pool size: 10 requested from a pool of 6 gives 6 cards.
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

    // Same first-answer rule and scoring as the top-level choose().
    fun choose(question: AuxiliaryQuestion, option: String) {
        // Only the first answer to the question currently on screen counts.
        if (chosenAnswer != null || questions.firstOrNull()?.key != question.key) return
        chosenAnswer = option
        val correct = AuxiliaryAnswers.matches(option, question.answer)
        lastCorrect = correct
        if (mastery.recordAnswer(question.key, correct)) preferences.markMastered(MODE, question.key)
        if (correct) { correctCount += 1; sounds.playCorrect() }
        awaitingNext = true
    }

    fun next() {
        val current = questions.firstOrNull() ?: return
        // A correct card leaves the deck; any other result moves it to the back.
        val remaining = if (lastCorrect == true) questions.drop(1) else questions.drop(1) + current
        awaitingNext = false
        speech.stop()
        questions = remaining
        chosenAnswer = null
        lastCorrect = null
        resultShown = false
        // When the deck empties, setup returns and the victory sound plays.
        if (remaining.isEmpty()) { active = false; sounds.playVictory() }
    }

    // While a session runs, the back action first ends it, and a second press closes the screen.
    TrainerScaffold(
        title = "Вспомогательные глаголы",
        onBack = { if (active) finish() else onClose() }
    ) { modifier ->
        if (active) {
            // Null only when the deck is empty, in which case the column stays blank.
            val question = questions.firstOrNull()
            Column(modifier.fillMaxSize().padding(20.dp)) {
                if (question != null) {
                    Text(question.question, fontSize = 26.sp, lineHeight = 34.sp)
                    // Keyed by the question key, the options stay fixed across
                    // recompositions.
                    val options = remember(question.key) {
                        // Keyed on the question key. Distractors come from the answers of every
                        // set, not only the selected ones.
                        AuxiliaryAnswers.cardChoices(question.answer, data.questionSets.flatMap { it.questions }.map { it.answer })
                    }
                    options.forEach { option ->
                        Button(onClick = { choose(question, option) }, enabled = chosenAnswer == null) {
                            Text(option)
                        }
                    }
                    // The follow-up actions appear only after an answer.
                    if (chosenAnswer != null) {
                        TextButton(onClick = { speakCorrectAnswer(question) }) { Text("Произнести") }
                        TextButton(onClick = { resultShown = true }) { Text("Разбор") }
                        TextButton(onClick = {
                            reportComment = ""
                            reportResult = null
                            panelOpen = true
                        }) { Text("Сообщить об ошибке") }
                        Button(onClick = { next() }) { Text("Дальше") }
                    }
                }
            }
            // The explanation scrolls, so a long text fits inside the dialog.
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
            // Tapping outside does not close the dialog while a report is being sent.
            if (panelOpen && question != null) {
                AlertDialog(
                    onDismissRequest = { if (!reportInProgress) panelOpen = false },
                    confirmButton = {
                        TextButton(onClick = {
                            val answer = chosenAnswer
                            reportInProgress = true
                            scope.launch {
                                submitAuxiliaryReport(repository, question, answer.orEmpty(), reportCommentState, reportResultState, reportInProgressState)
                            }
                        }, enabled = !reportInProgress) { Text("Отправить") }
                    },
                    text = {
                        Column {
                            // Input is cut to 1000 characters on every edit.
                            OutlinedTextField(value = reportComment, onValueChange = { reportComment = it.take(1000) })
                            reportResult?.let { Text(it) }
                        }
                    }
                )
            }
        } else {
            // The form may start only when some selected set has at least one question. Example:
            // with sets a (0 questions) and b (5), selecting only a disables the start button.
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

// Frame of the screen: the header with its back button, then the content in the space below.
@Composable
private fun TrainerScaffold(title: String, onBack: () -> Unit, content: @Composable (Modifier) -> Unit) {
    // The header sits on top, and the content lambda gets weight(1f) so it fills the remaining
    // height of the column.
    Column(Modifier.fillMaxSize().padding(20.dp)) {
        TrainerHeader(title, onBack)
        content(Modifier.weight(1f))
    }
}

/**
 * One row of the start form: a set's slug, title and question count.
 */
private data class StartSetCount(val slug: String, val title: String, val count: Int)

@Composable
private fun StartComposerForm(
    setCounts: List<StartSetCount>,
    selectedSlugs: Set<String>,
    onSelectedSlugsChange: (Set<String>) -> Unit,
    questionCount: Int,
    onQuestionCountChange: (Int) -> Unit,
    unmasteredOnly: Boolean,
    onUnmasteredOnlyChange: (Boolean) -> Unit,
    showHints: Boolean,
    onShowHintsChange: (Boolean) -> Unit,
    helpShown: Boolean,
    onHelpShownChanged: (Boolean) -> Unit,
    canStart: Boolean,
    onStart: () -> Unit
) {
    /**
     * Ticking a row adds its slug to the selection and unticking removes it; the new set goes back
     * through onSelectedSlugsChange.
     */
    SettingsCard(title = "Наборы и настройки") {
        setCounts.forEach { set ->
            SelectionRow(
                checked = set.slug in selectedSlugs,
                title = set.title,
                subtitle = "Вопросов: ${set.count}",
                onChecked = { checked -> onSelectedSlugsChange(if (checked) selectedSlugs + set.slug else selectedSlugs - set.slug) }
            )
        }
        // Only these four counts are offered in this form.
        ChoiceRow("Вопросов", listOf(5, 10, 15, 30), questionCount, onQuestionCountChange)
        ToggleRow("Только неосвоенные", unmasteredOnly, onUnmasteredOnlyChange)
        ToggleRow("Подсказки", showHints, onShowHintsChange)
    }
    /**
     * The start button is enabled only while canStart is true.
     */
    PrimaryAction(text = "Начать тренировку", onClick = onStart, enabled = canStart)
}

fun SemanticsPropertyReceiver.cardMenuSemantics() {
    // Gives the card menu a spoken Russian label for accessibility services.
    contentDescription = "Меню карточки"
}

@Composable
fun ColumnScope.MenuItemContent(
    expanded: MutableState<Boolean>,
    onClick: () -> Unit,
    text: @Composable () -> Unit,
) {
    // Choosing the item collapses the menu before running its action.
    DropdownMenuItem(
        text = text,
        onClick = { selectAndCollapse(onClick, expanded) },
    )
}

fun selectAndCollapse(
    onClick: () -> Unit,
    expanded: MutableState<Boolean>,
) {
    // The menu is collapsed before onClick runs, so an action that opens a dialog starts from a
    // closed menu.
    expanded.value = false
    onClick()
}

// Announces whether the chosen answer was right, or that none is chosen yet.
fun SemanticsPropertyReceiver.answerStateSemantics(isCorrect: Boolean?) {
    // Null, meaning no answer yet, announces a prompt to choose; true and false announce a right
    // or wrong answer.
    stateDescription = when (isCorrect) {
        true -> "Верный ответ"
        false -> "Неверный ответ"
        null -> "Выберите ответ"
    }
}

/**
 * Forwards to FittedQuestionCard with the chosen answer, which decides how the gap is drawn.
 */
@Composable
fun ColumnScope.AnswerCard(
    question: AuxiliaryQuestion,
    answer: String?,
    showTranslation: Boolean,
) = FittedQuestionCard(question, answer, showTranslation)

@Composable
fun FlowRowScope.AnswerButtons(
    answers: List<String>,
    selected: String?,
    onAnswer: (AuxiliaryQuestion, String) -> Unit,
    question: AuxiliaryQuestion,
) {
    // Each button passes its own answer and the card to onAnswer; all buttons disable once any
    // answer is selected.
    answers.forEach { answer ->
        OutlinedButton(
            onClick = { onAnswer(question, answer) },
            enabled = selected == null,
            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 6.dp),
        ) {
            AnswerButtonLabel(answer)
        }
    }
}

/**
 * Answer labels are drawn in bold.
 */
@Composable
fun RowScope.AnswerButtonLabel(
    text: String,
) = Text(
    text = text,
    fontWeight = FontWeight.Bold,
)

@Composable
private fun FittedQuestionCard(
    question: AuxiliaryQuestion,
    selectedAnswer: String?,
    showTranslation: Boolean,
) {
    // The translation is shown only when the option is on and the question has a non-blank
    // translation.
    val hasTranslation = showTranslation && question.translation.isNotBlank()
    // Font fitting starts over whenever the answer, the question or the translation visibility changes.
    val fittedFontSize = remember(selectedAnswer, question.key, hasTranslation) {
        // Every fitting pass starts from 25 sp.
        mutableFloatStateOf(25f)
    }
    // The question with its gap comes first, and the translation, if shown, follows after a blank
    // line.
    val text = buildAnnotatedString {
        append(questionText(question, selectedAnswer))
        if (hasTranslation) {
            append("\n\n")
            withStyle(
                SpanStyle(
                    color = Muted,
                    fontSize = (fittedFontSize.floatValue * 0.68f)
                        .coerceAtLeast(13f)
                        .sp,
                    fontWeight = FontWeight.Normal,
                ),
            ) {
                append(question.translation)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF235F86),
            fontSize = fittedFontSize.floatValue.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Justify,
            lineHeight = (fittedFontSize.floatValue * 1.27f).sp,
            onTextLayout = { result -> fittedFontSize.onFittedTextLayout(result) },
        )
    }
}

/**
 * The floor for fitting: text that still overflows at 14 sp stays at 14 sp.
 */
private const val MinQuestionFontSize = 14f

/**
 * Reads the current fitted size from the state.
 */
private val MutableFloatState.fittedFontSize: Float
    get() = floatValue

// Shrinks the question text by 1 sp per layout pass while it overflows, down to the minimum size.
private fun MutableFloatState.onFittedTextLayout(result: TextLayoutResult) {
    // The check is strictly greater than the floor. At 15 sp one more step gives 14, and at 14
    // shrinking stops even if the text overflows.
    if (result.hasVisualOverflow && fittedFontSize > MinQuestionFontSize) {
        setFloatState(this, fittedFontSize - 1f)
    }
}

@Composable
private fun QuestionSetupScreen(
    data: EnglishData,
    preferences: PreferencesStore,
    selectedSlugs: Set<String>, onSelectedSlugsChanged: (Set<String>) -> Unit,
    count: Int, onCountChanged: (Int) -> Unit,
    unmasteredOnly: Boolean, onUnmasteredChanged: (Boolean) -> Unit,
    showTranslation: Boolean, onTranslationChanged: (Boolean) -> Unit,
    speakQuestion: Boolean, onSpeakChanged: (Boolean) -> Unit,
    completedCorrect: Int,
    onStart: () -> Unit,
    onBack: () -> Unit
) {
    // Setup view in a lazy list: header, status card, start button, then the settings card.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            TrainerHeader(title = "Вспомогательные глаголы", onBack = onBack)
        }

        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                // The status line switches to the completion message only when the last session
                // scored at least one correct answer.
                val completionText = if (completedCorrect > 0) {
                    "Тренировка завершена!"
                } else {
                    "Выберите набор и начните тренировку"
                }
                Text(
                    text = completionText,
                    modifier = Modifier.fillMaxWidth().padding(28.dp),
                    color = Color(0xFF235F86),
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp
                )
            }
        }

        item {
            PrimaryAction(
                text = if (completedCorrect > 0) "Ещё одна тренировка" else "Начать тренировку",
                onClick = onStart
            )
        }

        item {
            SettingsCard(title = "Наборы и настройки") {
                // The settings content writes each change to preferences as well as to the screen
                // state.
                QuestionSetupContent(
                    data = data,
                    selectedCount = count,
                    onCountChange = onCountChanged,
                    store = preferences,
                    unmasteredOnly = unmasteredOnly,
                    onUnmasteredChange = onUnmasteredChanged,
                    showTranslation = showTranslation,
                    onTranslationChange = onTranslationChanged,
                    speakEnabled = speakQuestion,
                    onSpeakChange = onSpeakChanged,
                    selectedSlugs = selectedSlugs,
                    onSlugsChange = onSelectedSlugsChanged
                )
            }
        }
    }
}

/**
 * The prefix of every preference key in this file, and the mode passed to progress and mastery
 * calls.
 */
private const val MODE = "auxiliary"

// Muted text and the green of a right answer.
private val Muted = Color(0xFF536F83)
/**
 * Marks the correct answer in the question text and in the report dialog.
 */
private val Good = Color(0xFF168044)

@Composable
private fun QuestionSetupContent(
    data: EnglishData,
    selectedCount: Int,
    onCountChange: (Int) -> Unit,
    store: PreferencesStore,
    unmasteredOnly: Boolean,
    onUnmasteredChange: (Boolean) -> Unit,
    showTranslation: Boolean,
    onTranslationChange: (Boolean) -> Unit,
    speakEnabled: Boolean,
    onSpeakChange: (Boolean) -> Unit,
    selectedSlugs: Set<String>,
    onSlugsChange: (Set<String>) -> Unit,
) {
    // Explains in Russian that only a correct first attempt within a session counts as mastery.
    Text(
        "Вопрос считается освоенным, если вы ответили верно с первой попытки в тренировке. Ответ после ошибки закрепляет материал, но не засчитывает освоение.",
        color = Muted,
        fontSize = 13.sp,
    )
    data.questionSets.forEach { set ->
        // A question counts as mastered once its progress reaches 3
        val mastered = set.questions.count { question -> store.progress(MODE, question.key) >= 3 }
        // Each tick or untick is saved to preferences at once, so the next visit restores it
        // through selected(MODE).
        SelectionRow(
            checked = selectedSlugs.contains(set.slug),
            title = set.title,
            subtitle = "Освоено $mastered/${set.questions.size}",
            onChecked = { checked ->
                val next = if (checked) selectedSlugs + set.slug else selectedSlugs - set.slug
                onSlugsChange(next)
                store.saveSelected(MODE, next)
            },
        )
    }
    // The saved count is written to the same key the screen reads at startup, so a chosen 50 comes
    // back next time.
    ChoiceRow("Вопросов", listOf(5, 15, 30, 50), selectedCount) { given ->
        onCountChange(given)
        store.saveInt("$MODE.count", given)
    }
    // The filter flag is saved under "auxiliary.unmastered" as soon as it changes.
    ToggleRow("Только неосвоенные", unmasteredOnly) { given ->
        onUnmasteredChange(given)
        store.saveBoolean("$MODE.unmastered", given)
    }
    ToggleRow("Показывать перевод", showTranslation) { given ->
        onTranslationChange(given)
        store.saveBoolean("$MODE.translation", given)
    }
    // Turning this on is what lets the speech effect speak after each answer.
    ToggleRow("Озвучивать правильный вопрос", speakEnabled) { given ->
        onSpeakChange(given)
        store.saveBoolean("$MODE.speak", given)
    }
}

/**
 * Builds the question with its gap drawn in one of three ways: unanswered, answered right, or
 * answered wrong.
 */
private fun questionText(question: AuxiliaryQuestion, selected: String?): AnnotatedString = buildAnnotatedString {
    // The question is split into the text before and after the gap.
    val parts = AuxiliaryAnswers.questionParts(question.question)
    when {
        // Unanswered: an ellipsis stands in the gap.
        selected == null -> {
            append(parts.first)
            append("…")
            append(parts.second)
        }
        // A correct answer shows the completed sentence.
        AuxiliaryAnswers.matches(selected, question.answer) -> append(question.completed)
        else -> {
            append(parts.first)
            withStyle(SpanStyle(color = Good, fontWeight = FontWeight.Bold)) { append(question.answer) }
            append("  ")
            withStyle(SpanStyle(color = Color(0xFF9A6534), textDecoration = TextDecoration.LineThrough)) { append(selected) }
            append(parts.second)
        }
    }
}

/**
 * A report dialog with two states. Once a result message exists, only a close button remains.
 * Otherwise it offers send and cancel, both disabled while a send is in progress.
 */
@Composable
private fun CardReportDialog(
    question: AuxiliaryQuestion,
    comment: String,
    onCommentChanged: (String) -> Unit,
    inProgress: Boolean,
    resultMessage: String?,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
        if (resultMessage != null) {
            TextButton(onDismiss) { Text("Закрыть") }
        } else {
            TextButton(onSubmit, enabled = !inProgress) { Text("Сообщить") }
        }
    },
    dismissButton = {
        if (resultMessage == null) {
            TextButton(onDismiss, enabled = !inProgress) { Text("Отмена") }
        }
    },
    title = { Text("Сообщить об ошибке") },
    text = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The result message replaces the whole form.
            if (resultMessage != null) {
                Text(resultMessage, color = Muted)
            } else {
                Text(
                    "Опишите, например, почему верен другой вариант или как исправить вопрос. Текущее задание сохранится.",
                    color = Muted,
                    fontSize = 13.sp,
                )
                // The card under review is shown with its correct answer, so the report's context
                // is visible while typing.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF8FAFF)),
                    border = BorderStroke(1.dp, Color(0xFFE4E8F2)),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                        Text(question.question, fontWeight = FontWeight.Bold)
                        Text("Правильный ответ: ${question.answer}", color = Good, fontWeight = FontWeight.Bold)
                        if (question.translation.isNotBlank()) {
                            Text(question.translation, color = Muted, fontSize = 13.sp)
                        }
                    }
                }
                // The comment field is locked while sending, so the text cannot change after
                // submission starts.
                OutlinedTextField(
                    value = comment,
                    onValueChange = onCommentChanged,
                    enabled = !inProgress,
                    placeholder = { Text("Что не так с карточкой?") },
                    minLines = 5,
                    maxLines = 8,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    },
)
