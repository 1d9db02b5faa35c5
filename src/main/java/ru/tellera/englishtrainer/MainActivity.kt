/*
 * Starts the app: schedules the news service, counts a launch, builds the repository and
 * preferences store, and passes them to the Compose root with whether the launching intent asked
 * to show news.
 */
package ru.tellera.englishtrainer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ru.tellera.englishtrainer.data.ActivityStatistics
import ru.tellera.englishtrainer.data.AppDataRepository
import ru.tellera.englishtrainer.data.NewsService
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.ui.EnglishTrainerApp

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    NewsService.schedule(applicationContext)
    ActivityStatistics(applicationContext).apply {
      // A null saved state means a fresh start rather than a recreation, so each launch is counted
      // once.
      if (savedInstanceState == null) recordLaunch()
    }
    val repository = AppDataRepository(applicationContext)
    val store = PreferencesStore(applicationContext)
    setContent {
      EnglishTrainerApp(
        repository = repository,
        preferences = store,
        openNews = intent.getBooleanExtra("show_news", false),
      )
    }
  }
}
