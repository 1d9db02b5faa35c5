/*
 * Drives MainActivity end to end under Robolectric against a BackendStub that serves a fresh copy
 * of stubs/ for each test, covering card reports, data refresh, news, the scheduled news check,
 * the self-update and launch statistics. The StubFolder rule runs before the compose rule, so a
 * test can start or stop the server while activities are open. Every scenario made by launch is
 * recorded, and closeActivities closes them after the test. Because replies arrive on network
 * threads, tests never assert right after a tap; they poll with until or shows, which step the
 * compose clock one frame at a time.
 */
package ru.tellera.englishtrainer

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.tellera.englishtrainer.data.NewsCheckJob
import ru.tellera.englishtrainer.data.StubFolder
import ru.tellera.englishtrainer.data.launchesSending
import ru.tellera.englishtrainer.data.waitFor
import ru.tellera.englishtrainer.model.EnglishData

/** Jobs 4-9 of shared/JOBS.md, run from MainActivity against the stand-in backend of stubs/. */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class BackendJobsTest {
    @get:Rule(order = 0) val backend = StubFolder()
    // Effects resume on the main thread, as in the app: the default test dispatcher would resume
    // them on the network threads, where their state writes race the screen's layout.
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The non-null assertion holds only after backend.start() in the current test; reading it
     * earlier throws NullPointerException.
     */
    private val stub get() = backend.stub!!

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Collecting every scenario lets closeActivities close it even when an assertion fails partway
     * through a test.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) = ActivityScenario.launch<MainActivity>(intent).also { launched += it }
    // Robolectric drops the main looper's messages between tests. A Compose dispatch lost that way
    // stalls every later state change made outside a composition, so its queue is run here.
    @Before fun runStalledDispatches() {
        // This is reflection on a non-public method, so if the method is absent, getDeclaredMethod
        // throws NoSuchMethodException and every test fails in setup; the dispatcher instance is
        // taken from the ContinuationInterceptor slot of AndroidUiDispatcher.Main.
        AndroidUiDispatcher::class.java.getDeclaredMethod("performTrampolineDispatch")
            .run { isAccessible = true; invoke(AndroidUiDispatcher.Main[ContinuationInterceptor]) }
    }
    @After fun closeActivities() = launched.forEach { it.close() }
    /**
     * Each poll settles pending recompositions, moves the paused clock on by one frame so delays
     * and animations progress, then checks the condition; waitUntil gives up after 20 000 ms of
     * real time.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); compose.mainClock.advanceTimeByFrame(); condition() }
    /**
     * This is true once at least one node carries exactly this text, so text shown twice still
     * passes, where onNodeWithText would fail.
     */
    private fun shows(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The first report is made while no server runs, so it is queued; once the server starts,
     * reopening the trainer sends it, and the second report then goes straight out. Both arrive in
     * the order written, and each snapshot's completed text equals the bundled question named by
     * itemKey.
     */
    @Test
    fun cardReportIsQueuedOfflineAndSentWhenTheTrainerOpensAgain() {
        launch()
        // Opens a training, opens the report dialog from the icon, picks the report entry,
        // replaces the text field's content and submits.
        fun report(message: String) {
            tap("Начать тренировку")
            compose.onNodeWithContentDescription("Сообщить об ошибке").performClick()
            tap("Сообщить об ошибке")
            compose.onNode(hasSetTextAction()).performTextReplacement(message)
            tap("Сообщить")
        }
        tap("Вспомогательные глаголы")
        report("Первое")
        shows("Сообщение сохранено и будет отправлено при появлении интернета.")
        tap("Закрыть")
        tap("Назад")
        backend.start()
        tap("Вспомогательные глаголы")
        // Waiting for the queued report to arrive first fixes the order asserted in stub.reports.
        until { stub.reports.size == 1 }
        report("Второе")
        shows("Отправлено администратору на проверку. Спасибо!")
        assertEquals(listOf("Первое", "Второе"), stub.reports.map { it.getString("message") })
        // The bundled asset is parsed here as the expected source; single() throws if an itemKey
        // matches no question or several.
        val questions = EnglishData.parse(app.assets.open("english_data.json").reader().readText()).questionSets.flatMap { it.questions }
        stub.reports.forEach { report ->
            val question = questions.single { it.key == report.getString("itemKey") }
            assertEquals(question.completed, report.getJSONObject("snapshot").getString("completed"))
        }
    }

    /**
     * The launch starts offline, and the manual check pulls the newer data. After the first
     * activity closes and the server stops, a new launch still shows the newer version and counts,
     * so the download was stored and is loaded at start without a network.
     */
    @Test
    fun checkNowBringsInTheServersNewerDataForThisAndTheNextStart() {
        val first = launch()
        shows("Нет связи с сайтом — работаем офлайн")
        backend.start()
        tap("Проверить сейчас")
        shows("Языковая база обновлена")
        compose.onNodeWithText("Версия 2026.09.01 · 11 карточек · 8 вопросов").assertExists()
        first.close()
        // The server is stopped so that the second launch cannot fetch the data again.
        stub.stop()
        launch()
        shows("Версия 2026.09.01 · 11 карточек · 8 вопросов")
    }

    /**
     * Covers all three outcomes of the news screen: a list, an empty list and an unreachable
     * server.
     */
    @Test
    fun newsScreenListsTheServersNewsOrSaysWhyNot() {
        backend.start()
        launch()
        // Waiting for the start-up data check to finish keeps its reply from landing while the
        // news screen opens.
        shows("Языковая база обновлена")
        tap("Новости приложения")
        shows("Новые карточки")
        listOf("Добро пожаловать", "Новые вопросы", "2026-03-01").forEach { compose.onNodeWithText(it).assertExists() }
        tap("Назад")
        // The served news array is emptied; the next opening of the screen fetches again and shows
        // the empty message.
        backend.edit("news.json") { put("news", JSONArray()) }
        tap("Новости приложения")
        shows("Новостей пока нет.")
        stub.stop()
        tap("Назад")
        tap("Новости приложения")
        shows("Новости временно недоступны.")
    }

    /**
     * The first launch only records the newest item and sets initialized, with no notification.
     * Exactly one periodic, persisted job runs NewsCheckJob, and a second launch leaves that same
     * job pending. After a newer item is added, running the job posts one notification, and
     * opening its intent shows the item together with the notification-permission prompt.
     */
    @Test
    fun scheduledNewsCheckNotifiesOfANewerItemThatOpensTheNewsScreen() {
        backend.start()
        val first = launch()
        // The first run at start only remembers the newest item.
        until { app.getSharedPreferences("app_news", Context.MODE_PRIVATE).getBoolean("initialized", false) }
        first.close()
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        val job = scheduler.allPendingJobs.single()
        assertEquals(NewsCheckJob::class.java.name, job.service.className)
        assertTrue(job.isPeriodic && job.isPersisted)
        launch().close()
        // assertSame shows that the second launch neither replaced nor added a job.
        assertSame(job, scheduler.allPendingJobs.single())

        backend.edit("news.json") { getJSONArray("news").put(JSONObject("""{"id":4,"title":"Свежая новость","body":"…","created_at":"2026-04-01"}""")) }
        val service = Robolectric.buildService(NewsCheckJob::class.java).create().get()
        // JobParameters is built by hand, with only the job id set. A true return follows the
        // JobService contract: work goes on off the calling thread, and the service calls
        // jobFinished later, which the next line waits for.
        assertTrue(service.onStartJob(JobParameters(null, null, job.id, null, null, null, 0, false, false, false, null, null, null)))
        waitFor { shadowOf(service).isJobFinished }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Свежая новость", shadowOf(notification).contentTitle)
        // savedIntent is the intent wrapped in the notification's PendingIntent, so launching it
        // stands for tapping the notification.
        launch(shadowOf(notification.contentIntent).savedIntent)
        shows("Свежая новость")
        compose.onNodeWithText("Разрешить уведомления о новостях").assertExists()
    }

    /**
     * The first tap, made without install permission, opens the per-app unknown-sources settings.
     * After permission is granted, a tap downloads the APK and opens the installer on a URI whose
     * bytes equal the served file. Once the served file changes, the checksum no longer matches
     * and the failure text appears.
     */
    @Test
    fun updateCardDownloadsTheNewerReleaseAndOpensTheInstaller() {
        backend.start()
        launch()
        shows("Языковая база обновлена")
        shows("Доступна версия 1.0.17")
        tap("Установить обновление")
        shows("Разрешите установку из этого приложения и нажмите кнопку ещё раз")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("Установить обновление")
        shows("Подтвердите установку в Android")
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        val apk = File(backend.root, "english-trainer.apk")
        // The installer's URI is read back through the app's content resolver and compared byte
        // for byte with the served file.
        assertEquals(apk.readText(), app.contentResolver.openInputStream(installer.data!!)!!.reader().readText())
        // The served file no longer matches the release's SHA-256.
        apk.appendText("changed")
        tap("Установить обновление")
        shows("Не удалось загрузить или проверить обновление")
    }

    /**
     * Each launch posts one event. Both events carry the same installation id but different event
     * ids.
     */
    @Test
    fun eachLaunchIsPostedToTheServer() {
        // Lets any send still in flight from earlier work finish before the server starts, so the
        // event counts below start from zero.
        waitFor { !launchesSending() }
        backend.start()
        launch().close()
        waitFor { stub.events.size == 1 }
        launch()
        waitFor { stub.events.size == 2 }
        assertEquals(1, stub.events.map { it.getString("installation") }.distinct().size)
        assertNotEquals(stub.events[0].getString("event_id"), stub.events[1].getString("event_id"))
    }
}
