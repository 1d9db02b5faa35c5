/*
 * Sends user reports about an auxiliary question card to the server as JSON, and keeps the ones
 * that fail in a local queue. submit builds the payload with a snapshot of the card and tries to
 * send it; if that fails, it queues the payload. flushOnePending retries the oldest queued report
 * and, after a successful send, removes it by its requestToken. The queue is a JSON array string
 * in SharedPreferences, trimmed to the newest MaxQueuedReports entries, and its read and write
 * helpers are synchronized on the repository instance.
 */
package ru.tellera.englishtrainer.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.tellera.englishtrainer.BuildConfig
import ru.tellera.englishtrainer.model.AuxiliaryQuestion

class CardReportRepository(context: Context) {
    private val preferences = context.getSharedPreferences("card_reports", Context.MODE_PRIVATE)

    /**
     * Returns Sent only when the POST got a 2xx status, and Queued otherwise; a null
     * selectedAnswer is stored as an empty string.
     */
    suspend fun submit(question: AuxiliaryQuestion, selectedAnswer: String?, message: String): ReportSubmission = withContext(Dispatchers.IO) {
        val payload = JSONObject().apply {
            put("trainer", "auxiliary_questions")
            // The random requestToken lets flushOnePending remove exactly this report from the
            // queue after a retry succeeds.
            put("itemKey", question.key); put("message", message.trim()); put("clientType", "android"); put("requestToken", UUID.randomUUID().toString())
            put("snapshot", JSONObject().apply {
                put("question", question.question); put("correctAnswer", question.answer); put("selectedAnswer", selectedAnswer.orEmpty()); put("completed", question.completed)
                put("translation", question.translation); put("explanation", question.explanation)
            })
        }
        if (send(payload)) ReportSubmission.Sent else { enqueue(payload); ReportSubmission.Queued }
    }

    /**
     * Tries only the first queued report per call. After success it re-reads the queue under the
     * lock, so reports enqueued during the send are kept; on failure the queue is left unchanged.
     */
    suspend fun flushOnePending() = withContext(Dispatchers.IO) { val queue = readQueue(); if (queue.isNotEmpty() && send(queue.first())) synchronized(this@CardReportRepository) { writeQueue(readQueue().filterNot { it.getString("requestToken") == queue.first().getString("requestToken") }) } }

    /**
     * Any exception, such as a network or URL failure, becomes false through runCatching.
     */
    private fun send(payload: JSONObject): Boolean = runCatching {
        (URL("https://english-trainer.example/api_english_app.php?action=report").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; connectTimeout = 8000; readTimeout = 12000; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8"); setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "EnglishTrainer/${BuildConfig.VERSION_NAME}")
            try {
                outputStream.use { it.write(payload.toString().toByteArray()) }
                // A status outside 200..299, for example 500, counts as failure; whichever
                // response stream exists is closed before disconnecting.
                val success = responseCode in 200..299; (if (success) inputStream else errorStream)?.close(); success
            } finally { disconnect() }
        }
    }.getOrDefault(false)

    // Reports that could not be sent are kept locally, only the most recent ones survive.
    @Synchronized private fun enqueue(payload: JSONObject) { val queue = readQueue().toMutableList(); queue += payload; writeQueue(queue.takeLast(MaxQueuedReports)) }
    /**
     * Stored text that is missing or not valid JSON falls back to an empty list.
     */
    @Synchronized private fun readQueue(): List<JSONObject> = runCatching { JSONArray(preferences.getString(KeyQueue, "[]")) }.getOrDefault(JSONArray()).let { json -> List(json.length()) { json.getJSONObject(it) } }
    @Synchronized private fun writeQueue(queue: List<JSONObject>) { preferences.edit().putString(KeyQueue, JSONArray().also { json -> queue.forEach { json.put(it) } }.toString()).apply() }

    /**
     * With 50 as the limit, queuing a 51st unsent report drops the oldest one.
     */
    private companion object { const val KeyQueue = "pending"; const val MaxQueuedReports = 50 }
}
