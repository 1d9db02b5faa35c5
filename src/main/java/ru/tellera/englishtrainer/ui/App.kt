/*
 * Builds the app's Compose interface: a root that switches between a home list, a news screen and
 * the selected trainer, plus shared rows, cards and buttons that trainer screens can reuse.
 * EnglishTrainerApp keeps the selected trainer id and a news flag in remembered state. The home
 * list opens a trainer by setting that id from TrainerRegistry, and each trainer leaves by
 * clearing it. On first composition the root calls the repository check and loads news on the IO
 * dispatcher. The home list also shows a data status card with a manual check, and an app update
 * card that first checks for a release and then offers to install it.
 */
package ru.tellera.englishtrainer.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.tellera.englishtrainer.BuildConfig
import ru.tellera.englishtrainer.data.AppDataRepository
import ru.tellera.englishtrainer.data.AppNews
import ru.tellera.englishtrainer.data.AppRelease
import ru.tellera.englishtrainer.data.NewsService
import ru.tellera.englishtrainer.data.PreferencesStore

/**
 * Only these roles are overridden. Other roles read below, such as primaryContainer and
 * onSurfaceVariant, keep lightColorScheme's defaults.
 */
private val AppColors = lightColorScheme(
    primary = Color(0xFF1E6D96),
    onPrimary = Color.White,
    secondary = Color(0xFF2D7E55),
    background = Color(0xFFF7FAFC),
    surface = Color.White,
    onSurface = Color(0xFF263545),
    surfaceVariant = Color(0xFFEAF2F6)
)

/**
 * The order of this list is the order of the cards on the home screen. Ids must be distinct,
 * because the root picks a trainer with find, which returns the first match. Each content lambda
 * gets the loaded data, the preferences and an exit callback that clears the selection and returns
 * to the home list.
 */
private val TrainerRegistry = listOf(
    TrainerDefinition(
        "vocabulary",
        "Aa",
        "Слова и фразы",
        "Произносите английский перевод вслух и закрепляйте лексику."
    ) { data, preferences, onExit ->
        VocabularyTrainerScreen(data, preferences, onExit)
    },
    TrainerDefinition(
        "auxiliary",
        "?",
        "Вспомогательные глаголы",
        "Собирайте английские вопросы, выбирая правильный глагол."
    ) { data, preferences, onExit ->
        AuxiliaryTrainerScreen(data, preferences, onExit)
    }
)

@Composable
fun EnglishTrainerApp(
    repository: AppDataRepository,
    preferences: PreferencesStore,
    openNews: Boolean = false
) {
    // Null means no trainer is open. An id that matches no registry entry also falls back to the
    // home screen.
    var selectedTrainer by remember { mutableStateOf<String?>(null) }
    // Seeded from openNews only on first composition, because remember keeps the first value and
    // ignores later changes to the parameter.
    var showNews by remember { mutableStateOf(openNews) }
    val state = repository.state
    val context = LocalContext.current
    // Keyed on Unit, so this runs once when the root enters composition, not on every
    // recomposition. The repository check is called before the news load in the same coroutine.
    LaunchedEffect(Unit) {
        repository.checkForUpdates(false)
        try {
            // The loader is invoked with the IO-context scope, so its work runs off the main
            // thread, and the result is passed to NewsService.notifyIfNew afterwards. Any
            // exception from loading or notifying is swallowed, so start-up goes on; the news
            // screen reports its own load failures.
            val latest = withContext(Dispatchers.IO) { LoadLatestNews()(this) }
            NewsService.notifyIfNew(context, latest)
        } catch (e: Exception) {
            // ignore news loading errors
        }
    }
    MaterialTheme(colorScheme = AppColors) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val trainer = TrainerRegistry.find { it.id == selectedTrainer }
            when {
                // News is tested first, so it covers an open trainer. Closing news shows that
                // trainer again, because selectedTrainer is not cleared.
                showNews -> NewsScreen(onBack = { showNews = false })
                trainer == null -> HomeScreen(repository, { selectedTrainer = it }, { showNews = true })
                else -> trainer.content(state.data, preferences) { selectedTrainer = null }
            }
        }
    }
}

@Composable
private fun HomeScreen(
    repository: AppDataRepository,
    onOpen: (String) -> Unit,
    onNews: () -> Unit
) {
    val state = repository.state
    val uriHandler = LocalUriHandler.current
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text("English Trainer", fontSize = 29.sp, fontWeight = FontWeight.Bold)
            Text("Тренажеры английского", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // One card per registry entry. A tap passes the entry's id up, which makes the root render
        // that trainer instead of this list.
        items(TrainerRegistry) { trainer ->
            Card(
                onClick = { onOpen(trainer.id) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp)
            ) {
                Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The badge sits in a fixed 54dp square, with its text centred horizontally.
                    Text(
                        trainer.badge,
                        Modifier
                            .size(54.dp)
                            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(15.dp)),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.width(13.dp))
                    // weight(1f) gives the texts the width left after the badge and spacer, so
                    // long descriptions wrap instead of widening the card.
                    Column(Modifier.weight(1f)) {
                        Text(trainer.title, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        Text(
                            trainer.description,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            lineHeight = 20.sp
                        )
                    }
                }
            }
        }
        // The news button and the data card share one lazy item, so they always appear and leave
        // composition together.
        item {
            OutlinedButton(onNews, Modifier.fillMaxWidth()) { Text("Новости приложения") }
            DataStatusCard(repository)
        }
        item {
            Text(
                "Приложение работает полностью локально. После загрузки данных слова и вопросы доступны без интернета.",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // As a lazy item, this card loses its remembered state and start-up check when it scrolls
        // out of composition, and repeats the check when it comes back.
        item { AppUpdateCard() }
        item {
            OutlinedButton(
                onClick = { uriHandler.openUri("https://englishtrainer.example/app/english-trainer/privacy/") }
            ) {
                Text("Политика конфиденциальности")
            }
        }
    }
}

@Composable
internal fun AppUpdateCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var release by remember { mutableStateOf<AppRelease?>(null) }
    // Kept as MutableState holders rather than only delegated vars, so the same holders can be
    // handed to AppUpdateCardAction below.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf("Версия приложения ${BuildConfig.VERSION_NAME}") }
    var message by messageState

    // Each call launches a new coroutine in the card's scope; that scope is cancelled when the
    // card leaves composition.
    fun checkUpdate() {
        scope.launch {
            busy = true
            message = "Проверяем обновление приложения…"
            // The result is a Kotlin Result. Its success value is an AppRelease, or null when
            // there is no newer version, as the messages below read it.
            val result = withContext(Dispatchers.IO) { CheckUpdateResult()(this) }
            result
                .onSuccess {
                    release = it
                    message = if (it == null) "Новых версий пока нет" else "Доступна версия ${it.version}"
                }
                .onFailure { message = "Не удалось проверить обновление. Попробуйте позже." }
            // Cleared after either branch, which enables the button again.
            busy = false
        }
    }

    // Starts the first check as soon as the card appears, without a tap.
    LaunchedEffect(Unit) { checkUpdate() }

    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(17.dp)) {
            Text("Обновление приложения", fontWeight = FontWeight.Bold)
            Text(message, Modifier.padding(top = 4.dp))
            // Example: if a check returns null, release stays null, the label reads "check" and a
            // tap checks again. If a check returns a release, the label switches to "install" and
            // a tap starts the action with that release.
            OutlinedButton(
                onClick = {
                    val currentRelease = release
                    if (currentRelease == null) {
                        checkUpdate()
                    } else {
                        scope.launch {
                            // AppUpdateCardAction gets the state holders so it can report progress
                            // through the same busy flag and message as the check.
                            AppUpdateCardAction(busyState, messageState, context, currentRelease)(this)
                        }
                    }
                },
                enabled = !busy
            ) {
                Text(if (release == null) "Проверить обновление" else "Установить обновление")
            }
        }
    }
}

@Composable
private fun NewsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    var news by remember { mutableStateOf<List<AppNews>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Runs once per visit to the news screen. A failed load sets failed and leaves news null.
    LaunchedEffect(Unit) {
        try {
            news = withContext(Dispatchers.IO) { LoadLatestNews()(this) }
            // The elvis hands the notifier an empty list if the loader produced null.
            NewsService.notifyIfNew(context, news ?: emptyList())
        } catch (e: Exception) {
            failed = true
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            OutlinedButton(onBack) { Text("Назад") }
            Text("Новости приложения", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so devices below that get
        // no button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) item {
            OutlinedButton({ permission.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
                Text("Разрешить уведомления о новостях")
            }
        }
        // The states exclude each other: failed shows an error, a null list that has not failed
        // shows loading, and a loaded list shows either an empty note or its entries.
        if (failed) item { Text("Новости временно недоступны.") }
        if (!failed && news == null) item { Text("Загружаем новости…") }
        news?.let { list ->
            if (list.isEmpty()) item { Text("Новостей пока нет.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            // Keys come from id. LazyColumn throws on duplicate keys, so news ids must be unique
            // within the list.
            items(list, key = { it.id }) { item -> NewsItem(item) }
        }
    }
}

@Composable
private fun NewsItem(news: AppNews) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(17.dp)) {
            Text(news.title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The date is shown exactly as the string it arrives as, without parsing or
            // formatting.
            Text(news.date, Modifier.padding(top = 2.dp), color = Color(0xFF687C89), fontSize = 12.sp)
            Text(news.body, Modifier.padding(top = 6.dp))
        }
    }
}

@Composable
private fun DataStatusCard(repository: AppDataRepository) {
    val state = repository.state
    val scope = rememberCoroutineScope()
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF2F6))
    ) {
        Column(Modifier.padding(17.dp)) {
            Text("Языковая база", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(state.message, Modifier.padding(top = 4.dp), color = Color(0xFF526A78))
            // Totals across all dictionaries and question sets. For example, dictionaries with 50
            // and 30 cards give "80 карточек".
            val words = state.data.dictionaries.sumOf { it.cards.size }
            val questions = state.data.questionSets.sumOf { it.questions.size }
            // take(10) shows at most the first ten characters of the version string, or the whole
            // string when it is shorter.
            Text(
                "Версия ${state.data.dataVersion.take(10)} · $words карточек · $questions вопросов",
                Modifier.padding(top = 6.dp),
                color = Color(0xFF687C89),
                fontSize = 12.sp
            )
            // A value of zero or less is treated as "never checked". Otherwise it is read as epoch
            // milliseconds and formatted in the device locale's short date and time style.
            if (state.lastSuccessfulCheck > 0L) {
                Text(
                    "Последняя проверка: ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(state.lastSuccessfulCheck))}",
                    Modifier.padding(top = 2.dp),
                    color = Color(0xFF687C89),
                    fontSize = 12.sp
                )
            }
            OutlinedButton(
                onClick = { scope.launch { repository.checkForUpdates(true) } },
                Modifier.padding(top = 10.dp),
                enabled = !state.isChecking
            ) {
                // While state.isChecking is true, a small spinner is shown inside the disabled
                // button, before the label.
                if (state.isChecking) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.size(8.dp))
                }
                Text("Проверить сейчас")
            }
        }
    }
}

@Composable
fun TrainerHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedButton(onBack, contentPadding = PaddingValues(horizontal = 13.dp, vertical = 8.dp)) {
            Text("Назад")
        }
        // weight(1f) gives the title the space left after the back button, so long titles wrap
        // rather than push the button off screen.
        Text(title, Modifier.weight(1f), fontSize = 23.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PrimaryAction(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) {
        Text(text, Modifier.padding(vertical = 4.dp))
    }
}

@Composable
fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        // content runs in this column's scope, so the caller's items get the same 8dp spacing as
        // the title.
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

// The whole row toggles, so tapping the title or subtitle works like tapping the box.
@Composable
fun SelectionRow(checked: Boolean, title: String, subtitle: String, onChecked: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChecked),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null onCheckedChange, the box has no click handler of its own. Taps and
        // accessibility state come only from the row's toggleable, so there is a single toggle
        // target.
        Checkbox(checked, onCheckedChange = null)
        Column(Modifier.padding(start = 10.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

@Composable
fun ChoiceRow(label: String, options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    Column {
        Text(label)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is highlighted only when its value equals selected; if selected is not among
            // the options, none is highlighted. A tap only reports the value, so the caller must
            // pass the new selected back in for the highlight to move.
            options.forEach { option ->
                FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text("$option") })
            }
        }
    }
}

@Composable
fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        // As with the checkbox row, the switch only displays the state, while the row handles the
        // toggle and announces the Switch role.
        Switch(checked, onCheckedChange = null)
    }
}
