/*
 * Wraps repository.checkForUpdates(true) as a suspend lambda that ignores the scope it receives.
 */
package ru.tellera.englishtrainer.ui

import kotlinx.coroutines.CoroutineScope
import ru.tellera.englishtrainer.data.AppDataRepository

private class CheckForUpdatesAction(
    private val repository: AppDataRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        repository.checkForUpdates(true)
    }
}
