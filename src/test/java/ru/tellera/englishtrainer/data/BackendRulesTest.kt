/*
 * Calls the data layer directly, without UI, against a BackendStub. It checks the report queue's
 * limit and order, the rejection of data whose checksum does not match, the intervals between data
 * checks, news notifications that fire only once, the launch event queue, and the version
 * comparison for releases. It also holds StubFolder, launchesSending and waitFor, which
 * BackendJobsTest shares.
 */
package ru.tellera.englishtrainer.data

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tellera.englishtrainer.stubs.BackendStub

/** A fresh copy of stubs/ for a test to change, and the stand-in backend serving it. */
class StubFolder : TemporaryFolder() {
    var stub: BackendStub? = null
    /**
     * Copies stubs/ from the working directory into the temporary root, overwriting what is there,
     * then starts a server on that root and keeps it so after() can stop it.
     */
    fun start() = BackendStub(root.also { File("stubs").copyRecursively(it, true) }).start().also { stub = it }
    /**
     * Parses the file, applies the change and writes the whole file back; the tests rely on later
     * requests seeing the change.
     */
    fun edit(name: String, change: JSONObject.() -> Unit) = File(root, name).run { writeText(JSONObject(readText()).apply(change).toString()) }
    /**
     * The server is stopped before TemporaryFolder deletes the root it serves.
     */
    override fun after() { stub?.stop(); super.after() }
}

/** Whether ActivityStatistics' one sender thread is at work. */
fun launchesSending() = (ActivityStatistics::class.java.getDeclaredField("sending").apply { isAccessible = true }.get(null) as AtomicBoolean).get()

/**
 * Polls every 20 ms on real time, not the compose clock, and throws IllegalStateException("timed
 * out") after 15 s; it is meant for work on background threads.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}

@RunWith(RobolectricTestRunner::class)
class BackendRulesTest {
    @get:Rule val backend = StubFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val stub get() = backend.stub!!

    @Test
    fun reportQueueKeepsTheNewest50AndSendsTheOldestFirst() = runBlocking {
        val repository = CardReportRepository(app)
        val question = AppDataRepository(app).state.data.questionSets.first().questions.first()
        repeat(51) { assertEquals(ReportSubmission.Queued, repository.submit(question, null, "m$it")) }
        backend.start()
        repeat(51) { repository.flushOnePending() }
        assertEquals((1..50).map { "m$it" }, stub.reports.map { it.getString("message") })
    }

    @Test
    fun failedDataChecksKeepTheCurrentDataAndGoOffline() = runBlocking {
        val repository = AppDataRepository(app)
        val bundled = repository.state.data
        repository.checkForUpdates(force = true)
        assertEquals("Нет связи с сайтом — работаем офлайн", repository.state.message)
        // The served file changes after the manifest gave its checksum.
        backend.start().afterReply = { if (it == "manifest") File(backend.root, "english_data.json").appendText(" ") }
        repository.checkForUpdates(force = true)
        assertEquals("Нет связи с сайтом — работаем офлайн", repository.state.message)
        assertEquals(bundled, repository.state.data)
        assertFalse(File(app.filesDir, "english_data.json").exists())
    }

    @Test
    fun automaticDataCheckWaitsSevenDaysAfterSuccessAndOneDayAfterAnAttempt() {
        val day = TimeUnit.DAYS.toMillis(1)
        assertTrue(AppDataRepository(app).shouldCheck())
        app.getSharedPreferences("english_data", Context.MODE_PRIVATE).edit()
            .putLong("last_success", 100 * day).putLong("last_attempt", 107 * day).commit()
        val repository = AppDataRepository(app)
        assertFalse(repository.shouldCheck(106 * day))
        assertFalse(repository.shouldCheck(108 * day - 1))
        assertTrue(repository.shouldCheck(108 * day))
    }

    @Test
    fun newsNotifiesOnceForANewerItemAfterTheFirstRun() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val news = listOf(AppNews(2, "Старая", "…", ""), AppNews(1, "Первая", "…", ""))
        NewsService.notifyIfNew(app, news)
        assertEquals(0, shadowOf(manager).allNotifications.size)
        val newer = news + AppNews(4, "Новая", "Текст", "") + AppNews(3, "Другая", "…", "")
        NewsService.notifyIfNew(app, newer)
        assertEquals(listOf("Новая"), shadowOf(manager).allNotifications.map { shadowOf(it).contentTitle })
        manager.cancelAll()
        NewsService.notifyIfNew(app, newer)
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun launchEventsStayQueuedOnFailureAndLeaveOn422() {
        val statistics = ActivityStatistics(app)
        val prefs = app.getSharedPreferences("activity_statistics", Context.MODE_PRIVATE)
        fun queue() = JSONArray(prefs.getString("queue", "[]")).let { q -> List(q.length()) { q.getJSONObject(it).getString("event_id") } }
        statistics.recordLaunch()
        statistics.recordLaunch()
        waitFor { !launchesSending() }
        val failed = queue()
        assertEquals(2, failed.size)
        backend.start()
        statistics.recordLaunch()
        waitFor { queue().isEmpty() && !launchesSending() }
        assertEquals(failed, stub.events.take(2).map { it.getString("event_id") })
        // An event the server already holds is answered 422 and leaves the queue too.
        prefs.edit().putString("queue", JSONArray().put(stub.events.first()).toString()).commit()
        statistics.recordLaunch()
        waitFor { queue().isEmpty() && !launchesSending() }
        assertEquals(4, stub.events.size)
    }

    @Test
    fun releaseWithoutAHigherCodeIsNotOffered() {
        backend.start()
        // With the served code set to 17, check() returns null, so no update is offered for 17.
        backend.edit("release.json") { put("code", 17) }
        assertNull(AppUpdate.check())
    }
}
