/*
 * Runs the periodic news check on a background thread: it loads news, passes it to NewsService for
 * notification, then reports completion unless the system stopped the job first.
 */
package ru.tellera.englishtrainer.data

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

class NewsCheckJob : JobService() {
    @Volatile private var cancelled = false
    // Failures of the background check are ignored; the job simply finishes.
    override fun onStartJob(params: JobParameters): Boolean { cancelled = false; thread { try { val news = NewsService.load(); if (!cancelled) NewsService.notifyIfNew(this, news) } catch (e: Exception) {}; if (!cancelled) jobFinished(params, false) }; return true }
    /**
     * Returning false asks the system not to reschedule this stopped run.
     */
    override fun onStopJob(params: JobParameters): Boolean { cancelled = true; return false }
}
