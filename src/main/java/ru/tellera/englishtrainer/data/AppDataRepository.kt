/*
 * Keeps the vocabulary data shown by the UI in Compose state and refreshes it from the server. The
 * initial state uses the downloaded copy in the files directory, or the bundled asset if that copy
 * is missing or unreadable. checkForUpdates throttles itself with stored timestamps and then, on
 * the IO dispatcher, fetches a manifest. If the manifest's dataVersion differs from the current
 * data, it downloads the new data, checks its SHA-256 and version, swaps the file with a backup
 * and replaces the state's data.
 */
package ru.tellera.englishtrainer.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.tellera.englishtrainer.BuildConfig
import ru.tellera.englishtrainer.model.EnglishData

class AppDataRepository(private val context: Context) {
    private val preferences = context.getSharedPreferences("english_data", Context.MODE_PRIVATE)
    private val dataFile = File(context.filesDir, "english_data.json")
    private val bundledData: EnglishData by lazy {
        context.assets.open("english_data.json").bufferedReader(Charsets.UTF_8).use {
            EnglishData.parse(it.readText())
        }
    }

    /**
     * The state is built during construction, so loadBestData reads and parses the file
     * synchronously on the constructing thread.
     */
    private val stateHolder = mutableStateOf(
        DataUiState(
            data = loadBestData(),
            lastSuccessfulCheck = preferences.getLong(KeyLastSuccess, 0L)
        )
    )

    val state: DataUiState
        get() = stateHolder.value

    private fun setState(newState: DataUiState) {
        stateHolder.value = newState
    }

    /**
     * Both conditions must hold. For example, a last success 8 days ago with a last attempt 5
     * hours ago gives false. On first run both stored values are 0, so the result is true.
     */
    fun shouldCheck(now: Long = System.currentTimeMillis()): Boolean {
        val lastSuccess = preferences.getLong(KeyLastSuccess, 0L)
        val lastAttempt = preferences.getLong(KeyLastAttempt, 0L)
        val successDue = lastSuccess == 0L || now - lastSuccess >= SuccessIntervalMs
        val retryDue = now - lastAttempt >= FailureRetryMs
        return successDue && retryDue
    }

    suspend fun checkForUpdates(force: Boolean = false) {
        // force skips only the interval check, never a check already in progress.
        if (state.isChecking) return
        if (!force && !shouldCheck()) return

        setState(state.copy(isChecking = true, message = "Проверяю обновления…"))
        // The attempt is stamped before the network call, so after a failure the next unforced
        // check waits a day.
        preferences.edit().putLong(KeyLastAttempt, System.currentTimeMillis()).apply()
        val result = withContext(Dispatchers.IO) { runCatching { updateFromServer() } }
        val now = System.currentTimeMillis()

        result.onSuccess { updated ->
            preferences.edit().putLong(KeyLastSuccess, now).apply()
            setState(
                state.copy(
                    isChecking = false,
                    lastSuccessfulCheck = now,
                    message = if (updated) "Языковая база обновлена" else "Установлена актуальная база"
                )
            )
        }.onFailure {
            // Any exception from updateFromServer lands here and keeps the current data. This
            // includes HTTP errors, failed manifest requirements and checksum mismatches.
            setState(state.copy(isChecking = false, message = "Нет связи с сайтом — работаем офлайн"))
        }
    }

    /**
     * A missing file, or one that throws while being read or parsed, falls back to the bundled
     * asset.
     */
    private fun loadBestData(): EnglishData {
        return try {
            if (dataFile.isFile) EnglishData.parse(dataFile.readText(Charsets.UTF_8)) else null
        } catch (_: Throwable) {
            null
        } ?: bundledData
    }

    private fun updateFromServer(): Boolean {
        val manifest = JSONObject(getText(URL("https://trainer-api.example/api_english_app.php?action=manifest")))
        require(manifest.getInt("schemaVersion") == 1) { "Unsupported server schema" }
        require(manifest.getInt("minAppVersionCode") <= BuildConfig.VERSION_CODE) { "Application update required" }

        val remoteVersion = manifest.getString("dataVersion")
        // Matching versions count as a successful check with nothing downloaded.
        if (remoteVersion == state.data.dataVersion) return false

        // downloadUrl is resolved against the manifest URL. A relative path therefore points at
        // the same host, while an absolute one is used as given.
        val downloadUrl = URL(
            URL("https://trainer-api.example/api_english_app.php?action=manifest"),
            manifest.getString("downloadUrl")
        )
        val json = getText(downloadUrl)
        // The hash covers the UTF-8 bytes of the decoded text, and sha256 yields lowercase hex,
        // hence the case-insensitive comparison.
        val digest = sha256(json.toByteArray(Charsets.UTF_8))
        require(digest.equals(manifest.getString("sha256"), ignoreCase = true)) { "Downloaded data checksum mismatch" }

        val downloaded = EnglishData.parse(json)
        require(downloaded.dataVersion == remoteVersion) { "Downloaded data version mismatch" }

        replaceDataFile(json)
        preferences.edit().putString(KeyCurrentVersion, downloaded.dataVersion).apply()
        // This runs on the IO dispatcher. checkForUpdates later copies this state when it clears
        // isChecking, so the new data is kept.
        setState(state.copy(data = downloaded))
        return true
    }

    private fun getText(url: URL): String {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 20_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Vocab-English/${BuildConfig.VERSION_NAME}")
        }
        try {
            // A non-2xx status throws IllegalArgumentException, which the caller's runCatching
            // turns into the offline message.
            require(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun replaceDataFile(json: String) {
        val temporary = File(context.filesDir, "english_data.download")
        temporary.writeText(json, Charsets.UTF_8)
        // Re-parsing the written copy confirms that it is readable before the current data file is
        // touched.
        EnglishData.parse(temporary.readText(Charsets.UTF_8))

        // Keep the current file as a backup until the downloaded one is in place
        val backup = File(context.filesDir, "english_data.backup")
        // A leftover backup is removed first so that it cannot block renaming the current file
        // into its place.
        if (backup.exists()) backup.delete()
        if (dataFile.exists() && !dataFile.renameTo(backup)) {
            error("Could not preserve current data")
        }
        if (!temporary.renameTo(dataFile)) {
            // If activation fails, the previous file is moved back before the error is raised.
            if (backup.exists()) backup.renameTo(dataFile)
            error("Could not activate downloaded data")
        }
        if (backup.exists()) backup.delete()
    }

    /**
     * Each byte becomes two lowercase hex digits; for example, 0x0a gives "0a" and -1 gives "ff".
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val KeyCurrentVersion = "current_version"
        const val KeyLastSuccess = "last_success"
        const val KeyLastAttempt = "last_attempt"
        /**
         * A successful check is repeated after 7 days, and at least 1 day must pass after any
         * attempt.
         */
        val SuccessIntervalMs = TimeUnit.DAYS.toMillis(7)
        val FailureRetryMs = TimeUnit.DAYS.toMillis(1)
    }
}
