/*
 * Runs the update button of a release card. It marks the card busy, downloads the release on the
 * IO dispatcher, hands the file to AppUpdate.install, and leaves a status text in message for the
 * UI to show.
 */
package ru.tellera.englishtrainer.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tellera.englishtrainer.data.AppRelease
import ru.tellera.englishtrainer.data.AppUpdate

internal class AppUpdateCardAction(
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val context: Context,
    private val release: AppRelease,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        busy.value = true
        message.value = "Загружаем обновление…"
        // DownloadUpdateFile already turns download errors into a failed Result, so only the
        // install step needs its own runCatching.
        val downloaded = withContext(Dispatchers.IO) {
            DownloadUpdateFile(context = context, release = release)(this)
        }
        downloaded.onSuccess {
            val installResult = runCatching { AppUpdate.install(context, it) }
            // A false result shows a message asking the user to allow installs from this app and
            // press again.
            installResult.onSuccess { dialogOpened ->
                message.value = if (dialogOpened) {
                    "Подтвердите установку в Android"
                } else {
                    "Разрешите установку из этого приложения и нажмите кнопку ещё раз"
                }
            }.onFailure {
                message.value = "Не удалось запустить установку"
            }
        }.onFailure {
            message.value = "Не удалось загрузить или проверить обновление"
        }
        // Reached after every handled outcome, so the card is enabled again with a status text
        // already set.
        busy.value = false
    }
}
