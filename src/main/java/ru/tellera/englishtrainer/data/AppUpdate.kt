/*
 * Runs the app's self-update in three steps: check, then download, then install. check reads a
 * JSON release manifest, validates its fields and returns an AppRelease only when its code exceeds
 * the installed version code. download streams the APK into the cache directory while counting
 * bytes and hashing them, and keeps the file only if the digest equals the release's sha256.
 * install hands that file to the system package installer through a FileProvider URI, or first
 * sends the user to the install-permission settings.
 */
package ru.tellera.englishtrainer.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import ru.tellera.englishtrainer.BuildConfig

object AppUpdate {
    private const val MANIFEST = "https://updates.example/api_english_app.php?action=release"
    private const val APK = "https://updates.example/app/english-trainer/download/"
    /**
     * The limit is 150 MiB, which is 157,286,400 bytes of response body.
     */
    private const val MAX_APK = 150L * 1024 * 1024

    /** Проверка обновлений; null - новее приложений не появилось. */
    fun check(): AppRelease? {
        val c = (URL(MANIFEST).openConnection() as HttpURLConnection).apply {
            // With redirects off, a 3xx response fails the status check instead of being followed.
            connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false; useCaches = false
        }
        try {
            // Any status other than 200 throws IllegalStateException, and finally still
            // disconnects.
            check(c.responseCode == 200)
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            if (!j.optBoolean("available")) return null
            val code = j.getInt("code")
            val version = j.getString("version")
            val sha = j.getString("sha256").lowercase()
            // Rejects the manifest on a non-positive code, a bad version string or a hash that is
            // not 64 hex characters. The earlier lowercase lets uppercase hex pass.
            require(code > 0 && version.matches(Regex("[0-9A-Za-z.\\-]{1,40}")) && sha.matches(Regex("[0-9a-f]{64}")))
            // Обновлением считается только код версии выше текущего
            return if (code > BuildConfig.VERSION_CODE) AppRelease(version, code, sha) else null
        } finally { c.disconnect() }
    }

    /** Скачивание с проверкой размера и SHA-256; возвращает готовый к установке файл. */
    fun download(context: Context, release: AppRelease): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val tmp = File(dir, "download.tmp")
        val apk = File(dir, "verified.apk")
        // The URL does not depend on the release, so the file is tied to it only by the hash
        // check.
        val c = (URL(APK).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = false; useCaches = false
        }
        try {
            check(c.responseCode == 200)
            val md = MessageDigest.getInstance("SHA-256")
            var total = 0L
            c.inputStream.use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(32768)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The size is checked before the write, so tmp never exceeds MAX_APK;
                        // throwing here leaves cleanup to finally.
                        require(total <= MAX_APK) { "Update too large" }
                        md.update(buf, 0, n)
                        output.write(buf, 0, n)
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, for example 10 becomes "0a". An empty
            // body fails even before comparison.
            require(total > 0L && md.digest().joinToString("") { "%02x".format(it) } == release.sha256) {
                "Update checksum mismatch"
            }
            // If the rename fails, the code falls back to an overwriting copy and then deletes
            // tmp.
            check(tmp.renameTo(apk) || (tmp.copyTo(apk, true).isFile && tmp.delete()))
            return apk
        } finally { c.disconnect(); tmp.delete() }
    }

    /** Поток установки: запрос разрешений, установщик. */
    fun install(context: Context, file: File): Boolean {
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+, installing APKs needs a per-app permission granted in settings.
            if (!context.packageManager.canRequestPackageInstalls()) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
                // Returning false lets the caller call install again after the user grants access.
                return false
            }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        // The read grant lets the installer open the content URI.
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        return true
    }
}
