/*
 * Fetches app news from the server and posts a notification when a news id is newer than the last
 * one notified. schedule registers a persisted periodic job for NewsCheckJob, which calls load and
 * then notifyIfNew from its worker thread. Notification state lives in the "app_news" preferences
 * as notified_id plus an initialized flag. load makes a blocking network call and throws on
 * failure, so callers must run it off the main thread and handle exceptions.
 */
package ru.tellera.englishtrainer.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.tellera.englishtrainer.MainActivity

object NewsService {
    private const val URL_NEWS = "https://english-trainer.example/api_english_app.php?action=news"
    private const val JOB_ID = 70101
    private const val CHANNEL = "english_news"

    /**
     * A non-200 status throws through error(); a missing id, title or body throws JSONException;
     * created_at is cut to its first 10 characters.
     */
    fun load(): List<AppNews> = (URL(URL_NEWS).openConnection() as HttpURLConnection).run {
        try {
            connectTimeout = 10_000; readTimeout = 10_000; if (responseCode != 200) error("News unavailable")
            val json = JSONObject(inputStream.bufferedReader().use { it.readText() }).getJSONArray("news")
            List(json.length()) { json.getJSONObject(it).let { row -> AppNews(row.getLong("id"), row.getString("title"), row.getString("body"), row.optString("created_at").take(10)) } }
        } finally { disconnect() }
    }

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        // Leaves an already pending job in place, so repeated calls do not restart the 12-hour
        // period.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, NewsCheckJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(12 * 60 * 60 * 1000L)
            .setPersisted(true)
            .build()
        scheduler.schedule(job)
    }

    fun notifyIfNew(context: Context, news: List<AppNews>) {
        val preferences = context.getSharedPreferences("app_news", Context.MODE_PRIVATE)
        // An empty list gives 0, which is never greater than a stored id, so nothing is shown.
        val newest = news.maxOfOrNull { it.id } ?: 0L
        val notified = preferences.getLong("notified_id", 0)
        // On the first run only the newest id is remembered, nothing is shown.
        if (!preferences.getBoolean("initialized", false)) { preferences.edit().putLong("notified_id", newest).putBoolean("initialized", true).apply(); return }
        // Only the news with the highest id is shown, even when several are newer than
        // notified_id.
        if (newest <= notified) return
        val latest = news.first { it.id == newest }
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, "Новости приложения", NotificationManager.IMPORTANCE_DEFAULT))
        val intent = Intent(context, MainActivity::class.java).putExtra("show_news", true)
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras.
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL) else Notification.Builder(context))
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(latest.title).setContentText(latest.body)
            .setStyle(Notification.BigTextStyle().bigText(latest.body)).setContentIntent(pending).setAutoCancel(true).build()
        // notified_id advances only after notify succeeds; if notify throws SecurityException, the
        // id stays unchanged, so a later run tries again.
        try { manager.notify(JOB_ID, notification); preferences.edit().putLong("notified_id", newest).apply() } catch (e: SecurityException) {}
    }
}
