/*
 * Runs a spoken vocabulary drill. Each card's Russian prompt is spoken aloud, the microphone
 * listens for the English answer, and the card is marked right or wrong and then moved. All
 * session state lives in remembered holders, shared by the recognizer callbacks, three launched
 * effects and beginVocabularySession. Control runs in a loop: bumping listenToken starts a turn
 * that speaks and then listens, a recognizer callback sets result, and the result effect waits
 * AnswerPauseMs, rotates the deck and bumps the token again until the deck is empty. The drill
 * view shows while a session has a head card; otherwise the setup list shows, with its
 * dictionaries, card count and unmastered toggle saved under MODE keys in PreferencesStore.
 */
package ru.tellera.englishtrainer.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import ru.tellera.englishtrainer.audio.TrainingSounds
import ru.tellera.englishtrainer.audio.speakRussianPrompt
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.EnglishData
import ru.tellera.englishtrainer.model.SpeechAnswerWindow
import ru.tellera.englishtrainer.model.VocabularyCard
import ru.tellera.englishtrainer.model.VocabularyDictionary
import ru.tellera.englishtrainer.model.VoiceRecognitionResult

/**
 * Namespace for every saved key on this screen: progress, selected dictionaries and the
 * "vocabulary.*" settings.
 */
private const val MODE = "vocabulary"

// How long a checked card stays on screen, with its answers shown, before the deck moves on.
private const val AnswerPauseMs = 2_000L

/**
 * Muted is the shared colour for secondary text: the part of speech, the heard transcript and the
 * status line.
 */
private val Muted = Color(0xFF536F83)

// Vocabulary trainer screen: remembers the session holders, creates the speech engine, the sounds
// and the recognizer, runs one turn per listen token, and picks between the session view and the
// setup view.
@Composable
fun VocabularyTrainerScreen(
    data: EnglishData,
    preferences: PreferencesStore,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The slug set is rebuilt only when dataVersion changes, not on every recomposition.
    val slugs = remember(data.dataVersion) { data.dictionaries.map(VocabularyDictionary::slug).toSet() }
    // The saved selection is intersected with the current slugs, so dictionaries that no longer
    // exist drop out; if nothing survives, every dictionary is selected. Example: saved {a, x}
    // with slugs {a, b} gives {a}, and saved {x} gives {a, b}.
    val selectedSlugs = remember(data.dataVersion) {
        mutableStateOf(preferences.selected(MODE).intersect(slugs).ifEmpty { slugs })
    }
    val unmasteredOnly = remember { mutableStateOf(preferences.boolean("$MODE.unmastered", false)) }
    val status = remember { mutableStateOf("") }
    val listening = remember { mutableStateOf(false) }
    val startingMicrophone = remember { mutableStateOf(false) }
    val preparingPrompt = remember { mutableStateOf(false) }
    // The deck size defaults to 15 when nothing is saved. ChoiceRow below offers 5, 15, 30 and 50.
    val count = remember { mutableIntStateOf(preferences.int("$MODE.count", 15)) }
    val deck = remember { mutableStateOf<List<VocabularyCard>>(emptyList()) }
    val correct = remember { mutableIntStateOf(0) }
    val paused = remember { mutableStateOf(false) }
    val active = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<VocabularyResult?>(null) }
    val recognition = remember { mutableStateOf<VoiceRecognitionResult?>(null) }
    val wordVisible = remember { mutableStateOf(false) }
    // listenToken is a counter, not a flag. Every increment relaunches the turn effect, even when
    // the head card is the same one.
    val listenToken = remember { mutableIntStateOf(0) }
    val speechHeard = remember { mutableStateOf(false) }
    // answerWindow is fed elapsedRealtime timestamps from the speech-start, partial and speech-end
    // callbacks. The stop loop below then asks it whether to keep waiting.
    val answerWindow = remember { SpeechAnswerWindow() }
    var showHelp by remember { mutableStateOf(false) }
    var voiceMessage by remember { mutableStateOf<String?>(null) }
    // The current card is always the head of the deck.
    val current = deck.value.firstOrNull()

    // The init listener is empty, so nothing here waits for the engine's initialization or checks
    // its result.
    val tts = remember { TextToSpeech(context) { } }
    val sounds = remember { TrainingSounds() }
    // The controller is created once, so its callbacks read the holders' current values rather
    // than values captured at creation time.
    val speechController = remember {
        SpeechController(
            context,
            onReady = {
                // Readiness can still arrive after a result; a checked card keeps its state.
                if (result.value == null) {
                    startingMicrophone.value = false
                    listening.value = true
                    sounds.playReady()
                    status.value = "Говорите по-английски"
                }
            },
            onText = { candidates ->
                listening.value = false
                startingMicrophone.value = false
                val heard = (recognition.value ?: VoiceRecognitionResult()).update(candidates, true)
                recognition.value = heard
                val card = deck.value.firstOrNull()
                if (active.value && card != null) {
                    // The card is read from the deck at callback time, since this lambda outlives
                    // any single card. matches is given every accepted answer of that card.
                    if (heard.matches(card.answers)) {
                        countCorrect(card, preferences, sounds, result, correct, status)
                    } else {
                        // A wrong answer saves no progress; only countCorrect writes to
                        // preferences.
                        result.value = VocabularyResult.Wrong
                        status.value = "Неверно"
                    }
                    // Both outcomes reveal the English answers, which stay visible until the
                    // result effect clears them.
                    wordVisible.value = true
                }
            },
            onPartialText = { candidates ->
                recognition.value = (recognition.value ?: VoiceRecognitionResult()).update(candidates, false)
                answerWindow.partial(SystemClock.elapsedRealtime())
                speechHeard.value = true
            },
            onSpeechStarted = {
                answerWindow.started(SystemClock.elapsedRealtime())
                speechHeard.value = true
            },
            onSpeechEnded = { answerWindow.ended(SystemClock.elapsedRealtime()) },
            onFailure = { error ->
                listening.value = false
                startingMicrophone.value = false
                paused.value = true
                status.value = when (error) {
                    // No-match and timeout get a plain retry message, while any other error code
                    // is shown as a number. In both cases paused is set, so the turn effect
                    // returns at once until Repeat clears paused.
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                        "Ответ не распознан. Нажмите «Повторить слово»."
                    else -> "Ошибка распознавания речи ($error). Нажмите «Повторить слово»."
                }
            },
        )
    }
    // The keys are data and the selectedSlugs holder object, not its contents. Toggling
    // dictionaries therefore keeps the same begin, which is rebuilt only when data changes or a
    // new holder is made for a new dataVersion.
    val begin = remember(data, selectedSlugs) {
        BeginVocabularySession(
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
            listenToken
        )
    }

    // Checks that a recognition service exists before starting. If it does not, only the dialog
    // message is set and no session begins.
    fun beginWithRecognizer() {
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            begin()
        } else {
            voiceMessage = "На устройстве нет службы распознавания речи. Включите голосовой ввод в настройках."
        }
    }
    // When the grant arrives, the launcher callback continues on the same path as an already
    // granted permission.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            beginWithRecognizer()
        } else {
            voiceMessage = "Без доступа к микрофону ответы не услышать. Разрешите запись звука в настройках."
        }
    }

    // Ends a session by hand: the microphone and speech stop first, then every session flag is
    // cleared. Setting active to false switches to the setup view, where this status is shown.
    fun finish() {
        speechController.cancel()
        tts.stop()
        deck.value = emptyList()
        active.value = false
        paused.value = false
        listening.value = false
        startingMicrophone.value = false
        preparingPrompt.value = false
        result.value = null
        recognition.value = null
        wordVisible.value = false
        // correct is left unchanged so the final count can appear here; it is reset only by the
        // next session start.
        status.value = "Тренировка завершена. Верных ответов: ${correct.intValue}"
    }

    // Both are released when the screen leaves composition.
    DisposableEffect(tts, sounds) { SpeechAndSoundsDisposer(tts, sounds) }
    DisposableEffect(speechController) { SpeechControllerDisposer(speechController) }
    // The screen stays on during a session; the earlier value comes back when it ends.
    DisposableEffect(view, active.value) {
        // previous is read before the flag is changed, so KeepScreenOnRestorer gets the value from
        // before the session started.
        val previous = view.keepScreenOn
        if (active.value) view.keepScreenOn = true
        KeepScreenOnRestorer(view, previous)
    }
    // One turn for the head of the deck on each new listen token: speak the prompt, then listen.
    LaunchedEffect(listenToken.intValue, active.value) {
        // Because the effect is keyed on the token and active, it relaunches on every bump and
        // whenever a session starts or stops. A relaunch cancels the running coroutine, including
        // a prompt that is still being spoken.
        val card = deck.value.firstOrNull()
        // The turn does nothing after finish, while paused after a failure, or when the deck is
        // empty.
        if (!active.value || paused.value || card == null) return@LaunchedEffect
        // The previous attempt's microphone, answer window, transcript and result are cleared
        // before speaking, so the new turn starts from an empty state.
        speechController.cancel()
        answerWindow.reset()
        speechHeard.value = false
        result.value = null
        recognition.value = null
        wordVisible.value = false
        listening.value = false
        preparingPrompt.value = true
        status.value = "Слушайте подсказку"
        // The microphone is started only after speakRussianPrompt returns, and status tells the
        // user to listen in the meantime.
        speakRussianPrompt(tts, card.prompt)
        preparingPrompt.value = false
        startingMicrophone.value = true
        status.value = "Включаем микрофон…"
        // Readiness comes back through onReady, which switches startingMicrophone over to
        // listening and plays the ready sound.
        speechController.listen()
    }
    // Once speech was heard, listening stops as soon as the answer window no longer says wait.
    LaunchedEffect(listening.value, speechHeard.value) {
        // Polling runs only once the recognizer is listening and some speech has been detected. A
        // change in either key relaunches this check.
        if (!listening.value || !speechHeard.value) return@LaunchedEffect
        // The loop polls every 200 ms. Example: if shouldWait stays true until 450 ms after the
        // first check, the checks at 0, 200 and 400 ms wait, and stop comes at about 600 ms.
        while (answerWindow.shouldWait(SystemClock.elapsedRealtime())) delay(200)
        // Here the controller is stopped, whereas finish, a new turn and a session start use
        // cancel.
        speechController.stop()
    }
    // A checked card moves on by itself: a right one leaves the deck, a wrong one goes to its end.
    LaunchedEffect(result.value) {
        // Setting result back to null relaunches this effect, which then returns at once.
        val outcome = result.value ?: return@LaunchedEffect
        delay(AnswerPauseMs)
        // If the deck emptied during the pause, nothing is moved.
        val card = deck.value.firstOrNull() ?: return@LaunchedEffect
        val rest = deck.value.drop(1)
        // Example: deck [A, B, C] with A wrong becomes [B, C, A], and with A correct becomes [B,
        // C]. A card leaves only after a correct result, so the deck empties only when every card
        // has been counted right.
        deck.value = if (outcome == VocabularyResult.Correct) rest else rest + card
        // Clearing result re-enables Repeat and disables manual counting for the next card.
        result.value = null
        wordVisible.value = false
        if (deck.value.isEmpty()) {
            // An emptied deck ends the session without finish. The setup view then shows this
            // completion message, and correct keeps the session's count.
            active.value = false
            sounds.playVictory()
            status.value = "Тренировка завершена! Верных ответов: ${correct.intValue}"
        } else {
            // The bump starts the turn for the new head card.
            listenToken.intValue += 1
        }
    }

    // The help dialog's texts and label come as ready composables from
    // ComposableSingletonsVocabularyTrainer.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }, content = ComposableSingletonsVocabularyTrainer.helpCloseLabel)
            },
            title = ComposableSingletonsVocabularyTrainer.helpTitle,
            text = ComposableSingletonsVocabularyTrainer.helpText
        )
    }

    // A non-null voiceMessage shows the dialog. Both close and dismiss set it back to null.
    voiceMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { voiceMessage = null },
            confirmButton = {
                TextButton(onClick = { voiceMessage = null }, content = ComposableSingletonsVocabularyTrainer.voiceMessageCloseLabel)
            },
            title = ComposableSingletonsVocabularyTrainer.voiceMessageTitle,
            text = { Text(message) }
        )
    }

    // The drill shows only while a session is active and has a head card; in every other case the
    // setup list is shown.
    if (active.value && current != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            TrainerHeader("Слова и фразы", onBack)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // The remaining count is the deck size, which includes wrong cards moved to the
                // end, so it drops only on correct answers.
                Text(text = "Осталось: ${deck.value.size}", color = Color(0xFF607080), fontSize = 14.sp)
                Text(text = "Верно: ${correct.intValue}", color = Color(0xFF607080), fontSize = 14.sp)
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                shape = RoundedCornerShape(22.dp),
                colors = CardDefaults.cardColors(
                    containerColor = when (result.value) {
                        // These are the same green, yellow and white used by the auxiliary
                        // question card.
                        VocabularyResult.Correct -> Color(0xFFE0F6E7)
                        VocabularyResult.Wrong -> Color(0xFFFFF2C8)
                        null -> Color.White
                    }
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = current.prompt,
                        color = Color(0xFF235F86),
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 34.sp
                    )
                    // A blank part of speech takes no row at all.
                    if (current.partOfSpeech.isNotBlank()) {
                        Text(text = current.partOfSpeech, color = Muted, fontSize = 14.sp)
                    }
                    // The English answers stay hidden until the card is checked.
                    Text(
                        text = if (wordVisible.value) current.answers.joinToString(", ") else "Скрыто до ответа",
                        color = if (wordVisible.value) Color(0xFF168044) else Color(0xFF777777),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    // The transcript updates from partial results while listening, and it is
                    // hidden when blank.
                    recognition.value?.transcript?.takeIf { it.isNotBlank() }?.let { heard ->
                        Text(text = "Услышано: $heard", color = Muted, fontSize = 15.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            Text(text = status.value, color = Muted, fontSize = 15.sp)
            // Repeat is enabled only while no result is shown, and manual counting only after a
            // Wrong result, so the two never apply at once. Counting by hand sets result to
            // Correct, which relaunches the result effect: the 2-second pause starts over and the
            // card then leaves the deck.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Speaks the prompt again and listens again; it also resumes after a failure.
                OutlinedButton(
                    onClick = {
                        paused.value = false
                        listenToken.intValue += 1
                    },
                    modifier = Modifier.weight(1f),
                    enabled = result.value == null,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
                    content = ComposableSingletonsVocabularyTrainer.repeatWordLabel
                )
                // Counts a wrong card as right while its answer is still shown.
                OutlinedButton(
                    onClick = { countCorrect(current, preferences, sounds, result, correct, status) },
                    modifier = Modifier.weight(1f),
                    enabled = result.value == VocabularyResult.Wrong,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
                    content = ComposableSingletonsVocabularyTrainer.countManuallyLabel
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Restart calls begin directly without checking the permission again. It is shown
                // only during a session, which began after those checks.
                OutlinedButton(
                    onClick = begin,
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsVocabularyTrainer.restartLabel
                )
                // finish keeps correct, so its status message can report the count.
                OutlinedButton(
                    onClick = ::finish,
                    modifier = Modifier.weight(1f),
                    content = ComposableSingletonsVocabularyTrainer.finishLabel
                )
            }
        }
    } else {
        // The setup view is shown before the first session and after any session ends.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                TrainerHeader(title = "Слова и фразы", onBack = onBack)
            }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    // The status shows the last session message, such as completion or an empty
                    // deck; when blank, it shows the start hint.
                    Text(
                        text = status.value.ifBlank { "Выберите словари и начните тренировку" },
                        modifier = Modifier.fillMaxWidth().padding(28.dp),
                        color = Color(0xFF235F86),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 30.sp
                    )
                }
            }
            item {
                // RECORD_AUDIO is asked for before the first session.
                PrimaryAction(
                    text = "Начать тренировку",
                    onClick = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (granted) beginWithRecognizer() else permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                )
            }
            item {
                TextButton(onClick = { showHelp = true }, content = ComposableSingletonsVocabularyTrainer.helpButtonLabel)
            }
            item {
                SettingsCard(title = "Словари и настройки") {
                    data.dictionaries.forEach { dictionary ->
                        // A card counts as mastered once its progress reaches 3.
                        val mastered = dictionary.cards.count { card -> preferences.progress(MODE, card.key) >= 3 }
                        SelectionRow(
                            checked = dictionary.slug in selectedSlugs.value,
                            title = dictionary.title,
                            subtitle = "Освоено $mastered/${dictionary.cards.size}",
                            onChecked = { checked ->
                                val next = if (checked) selectedSlugs.value + dictionary.slug else selectedSlugs.value - dictionary.slug
                                selectedSlugs.value = next
                                preferences.saveSelected(MODE, next)
                            }
                        )
                    }
                    ChoiceRow("Карточек", listOf(5, 15, 30, 50), count.intValue) { given ->
                        count.intValue = given
                        // The count is saved at once. A session takes at most this many cards, or
                        // fewer if fewer cards qualify.
                        preferences.saveInt("$MODE.count", given)
                    }
                    ToggleRow("Только неосвоенные", unmasteredOnly.value) { given ->
                        unmasteredOnly.value = given
                        // The toggle is saved at once and is read when the next session starts,
                        // not by a running one.
                        preferences.saveBoolean("$MODE.unmastered", given)
                    }
                }
            }
        }
    }
}

// A right answer, spoken or counted by hand: saves the progress and plays the success sound.
private fun countCorrect(
    card: VocabularyCard,
    preferences: PreferencesStore,
    sounds: TrainingSounds,
    result: MutableState<VocabularyResult?>,
    correct: MutableIntState,
    status: MutableState<String>
) {
    // result is set first, so the card turns green and the result effect starts. A card leaves the
    // deck after Correct, and manual counting needs Wrong, so each card gets at most one call per
    // session.
    result.value = VocabularyResult.Correct
    preferences.markCorrect(MODE, card.key)
    // correct counts right answers in this session only; the saved progress is kept separately per
    // card key.
    correct.intValue += 1
    sounds.playCorrect()
    status.value = "Верно!"
}

/**
 * Starts a session from the screen's holders. The deck is the selected dictionaries' cards merged
 * without repeats, only unmastered ones if asked, shuffled and cut to the count. An empty deck
 * only leaves a message in status.
 */
internal fun beginVocabularySession(
    data: EnglishData,
    speechController: SpeechController,
    tts: TextToSpeech,
    selectedSlugs: MutableState<Set<String>>,
    unmasteredOnly: MutableState<Boolean>,
    preferences: PreferencesStore,
    status: MutableState<String>,
    listening: MutableState<Boolean>,
    startingMicrophone: MutableState<Boolean>,
    preparingPrompt: MutableState<Boolean>,
    count: MutableIntState,
    deck: MutableState<List<VocabularyCard>>,
    correct: MutableIntState,
    paused: MutableState<Boolean>,
    active: MutableState<Boolean>,
    result: MutableState<VocabularyResult?>,
    recognition: MutableState<VoiceRecognitionResult?>,
    wordVisible: MutableState<Boolean>,
    listenToken: MutableIntState,
) {
    // Cards are merged by key across the selected dictionaries before the mastery filter. Example:
    // a = [k1, k2] and b = [k2, k3] give k1, k2, k3; with unmasteredOnly and k1 at progress 3,
    // only k2 and k3 remain.
    val cards = data.dictionaries.filter { it.slug in selectedSlugs.value }
        .flatMap(VocabularyDictionary::cards)
        .distinctBy(VocabularyCard::key)
        .filter { !unmasteredOnly.value || preferences.progress(MODE, it.key) < 3 }
    // The function returns before touching any session state, so a Restart that finds no cards
    // leaves the running session as it was.
    if (cards.isEmpty()) {
        status.value = "Нет карточек: выберите словарь или отключите «Только неосвоенные»."
        return
    }
    // Stops the previous session's prompt and microphone.
    speechController.cancel()
    tts.stop()
    // The cards are shuffled and then cut. With a count of 15, 40 cards give a random 15, and 6
    // cards give all 6.
    deck.value = cards.shuffled().take(count.intValue)
    // correct is reset here rather than in finish, so the last count stays readable until a new
    // session starts.
    correct.intValue = 0
    paused.value = false
    listening.value = false
    startingMicrophone.value = false
    preparingPrompt.value = false
    result.value = null
    recognition.value = null
    wordVisible.value = false
    status.value = ""
    // The token is bumped even when active was already true, as with Restart, so the turn effect
    // still relaunches for the new head card.
    active.value = true
    listenToken.intValue += 1
}
