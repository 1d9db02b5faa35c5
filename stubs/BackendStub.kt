// Stand-in for the app's web backend (api_english_app.php and the update download), which can't
// be had here. It serves only the routes the app calls, computing each reply from the files in
// its folder and from the request.
package ru.tellera.englishtrainer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Provider
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStub(private val dir: File = File("stubs")) {
    private var server: HttpsServer? = null
    private val reportList = mutableListOf<JSONObject>()
    private val eventList = mutableListOf<JSONObject>()

    val reports: List<JSONObject> get() = synchronized(this) { reportList.toList() }
    val events: List<JSONObject> get() = synchronized(this) { eventList.toList() }

    /** Called with each route's name after its reply, e.g. to change a file between two requests. */
    @Volatile var afterReply: (String) -> Unit = {}

    fun start(port: Int = 443): BackendStub = apply {
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls())
            createContext("/") { handle(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(it: HttpExchange) {
        val uri = it.requestURI
        val action = uri.rawQuery.orEmpty().split('&').map { p -> p.split('=', limit = 2) }
            .firstOrNull { p -> p[0] == "action" }?.getOrNull(1)
        val route = when (uri.path) {
            "/api_english_app.php" -> action
            "/$DataPath" -> "data"
            "/app/english-trainer/download/" -> "download"
            else -> null
        }
        val (method, host) = route?.let { r -> Routes[r] }.orEmpty().split(' ') + ""
        val (code, body) = when {
            it.requestHeaders.getFirst("Host")?.substringBefore(':') != host -> 404 to failure("Not found")
            it.requestMethod != method -> 405 to failure("Method not allowed")
            else -> try {
                reply(route!!, it.requestBody.readBytes())
            } catch (e: JSONException) {
                400 to failure("Invalid JSON: ${e.message}")
            } catch (e: Exception) {
                500 to failure(e.toString())
            }
        }
        it.responseHeaders.add("Content-Type", if (route == "download") PackageType else "application/json; charset=utf-8")
        it.responseHeaders.add("Connection", "close")
        it.sendResponseHeaders(code, body.size.toLong())
        it.responseBody.use { out -> out.write(body) }
        it.close()
        if (code in 200..299) afterReply(route!!)
    }

    private fun reply(route: String, request: ByteArray): Pair<Int, ByteArray> = when (route) {
        "manifest" -> {
            val bytes = File(dir, DataFile).readBytes()
            val data = JSONObject(String(bytes, Charsets.UTF_8))
            200 to JSONObject()
                .put("schemaVersion", data.getInt("schemaVersion"))
                .put("minAppVersionCode", data.getInt("minAppVersionCode"))
                .put("dataVersion", data.getString("dataVersion"))
                .put("downloadUrl", DataPath)
                .put("sha256", sha256(bytes)).bytes()
        }
        "data" -> 200 to File(dir, DataFile).readBytes()
        "news" -> {
            val items = JSONObject(File(dir, "news.json").readText()).getJSONArray("news").objects()
                .sortedByDescending { it.getLong("id") }
            200 to JSONObject().put("news", JSONArray(items.map { item ->
                JSONObject().put("id", item.getLong("id")).put("title", item.getString("title"))
                    .put("body", item.getString("body")).put("created_at", item.getString("created_at"))
            })).bytes()
        }
        "report" -> {
            val report = JSONObject(String(request, Charsets.UTF_8))
            // The app lets a blank message through, so only the message's presence is checked.
            val missing = listOf("trainer", "itemKey", "requestToken").filter { report.optString(it).isBlank() } +
                listOfNotNull("message".takeIf { report.opt(it) !is String }, "snapshot".takeIf { report.opt(it) !is JSONObject })
            when {
                missing.isNotEmpty() -> 422 to failure("Missing: ${missing.joinToString()}")
                keep(reportList, report, "requestToken") -> 201 to JSONObject().put("ok", true).bytes()
                else -> 200 to JSONObject().put("ok", true).put("duplicate", true).bytes()
            }
        }
        "session" -> {
            val event = JSONObject(String(request, Charsets.UTF_8))
            when {
                event.optString("installation").isBlank() || event.optString("event_id").isBlank() ||
                    event.optLong("timestamp") <= 0 -> 400 to failure("installation, event_id and timestamp are required")
                keep(eventList, event, "event_id") -> 201 to JSONObject().put("ok", true).bytes()
                else -> 422 to failure("Duplicate event_id")
            }
        }
        "release" -> {
            val release = JSONObject(File(dir, ReleaseFile).readText())
            val apk = File(dir, release.getString("file"))
            200 to JSONObject().put("available", release.getBoolean("available") && apk.isFile)
                .put("code", release.getInt("code")).put("version", release.getString("version"))
                .put("sha256", if (apk.isFile) sha256(apk.readBytes()) else "").bytes()
        }
        else -> 200 to File(dir, JSONObject(File(dir, ReleaseFile).readText()).getString("file")).readBytes()
    }

    /** Adds [item] unless one with the same [key] value is already kept; true when added. */
    private fun keep(list: MutableList<JSONObject>, item: JSONObject, key: String) = synchronized(this) {
        list.none { it.getString(key) == item.getString(key) } && list.add(item)
    }

    private fun tls(): SSLContext {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.keystore", "target/stub-tls/server.p12")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // Once Robolectric installs Conscrypt first, the JDK's own TLS engine fails, so the server
        // takes Conscrypt's engine when it is there.
        val conscrypt = runCatching {
            Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null) as Provider
        }.getOrNull()
        val context = if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS")
        return context.apply { init(keys.keyManagers, null, null) }
    }

    private companion object {
        const val DataFile = "english_data.json"
        const val DataPath = "data/english_data.json"
        const val ReleaseFile = "release.json"
        const val PackageType = "application/vnd.android.package-archive"
        val Routes = mapOf(
            "manifest" to "GET trainer-api.example", "data" to "GET trainer-api.example",
            "session" to "POST trainer-api.example", "news" to "GET english-trainer.example",
            "report" to "POST english-trainer.example", "release" to "GET updates.example",
            "download" to "GET updates.example",
        )

        fun failure(message: String) = JSONObject().put("error", message).bytes()
        fun JSONObject.bytes() = toString().toByteArray(Charsets.UTF_8)
        fun JSONArray.objects() = List(length()) { getJSONObject(it) }
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
