/*
 * Runs AppUpdate.check inside runCatching, so callers get a Result holding the AppRelease or null,
 * or the thrown error.
 */
package ru.tellera.englishtrainer.ui

import kotlinx.coroutines.CoroutineScope
import ru.tellera.englishtrainer.data.AppRelease
import ru.tellera.englishtrainer.data.AppUpdate

internal class CheckUpdateResult : suspend (CoroutineScope) -> Result<AppRelease?> {
    override suspend fun invoke(p1: CoroutineScope): Result<AppRelease?> =
        runCatching { AppUpdate.check() }
}
