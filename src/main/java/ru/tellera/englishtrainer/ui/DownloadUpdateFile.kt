/*
 * Downloads the given release through AppUpdate.download and returns the file as a Result, with
 * any exception as a failure. It does not switch dispatchers itself, so AppUpdateCardAction calls
 * it inside withContext(Dispatchers.IO).
 */
package ru.tellera.englishtrainer.ui

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import ru.tellera.englishtrainer.data.AppRelease
import ru.tellera.englishtrainer.data.AppUpdate

internal class DownloadUpdateFile(
    private val context: Context,
    private val release: AppRelease,
) : suspend (CoroutineScope) -> Result<File> {
    override suspend fun invoke(p1: CoroutineScope): Result<File> =
        runCatching { AppUpdate.download(context, release) }
}
