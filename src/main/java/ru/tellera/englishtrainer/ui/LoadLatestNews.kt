/*
 * Returns NewsService.load as a suspend lambda, with no runCatching, so its errors reach the
 * caller.
 */
package ru.tellera.englishtrainer.ui

import kotlinx.coroutines.CoroutineScope
import ru.tellera.englishtrainer.data.AppNews
import ru.tellera.englishtrainer.data.NewsService

internal class LoadLatestNews : suspend (CoroutineScope) -> List<AppNews> {
    override suspend fun invoke(p1: CoroutineScope): List<AppNews> = NewsService.load()
}
