/*
 * Records each app launch as a JSON event in a shared-preferences queue and posts the queued
 * events to the server one at a time on a background thread. The lock and the sending flag live in
 * the companion object, so every instance shares one queue guard and at most one sender thread
 * runs at once.
 */
package ru.tellera.englishtrainer.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ActivityStatistics(
    context: Context
) {
    private val prefs = context.getSharedPreferences("activity_statistics", Context.MODE_PRIVATE)

    fun recordLaunch() {
        synchronized(lock) {
            // The id is generated once and stored, so every later event from this install carries
            // the same UUID.
            val installation = prefs.getString("installation", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("installation", it).apply()
            }
            val event = JSONObject()
                .put("installation", installation)
                .put("event_id", UUID.randomUUID().toString())
                .put("timestamp", System.currentTimeMillis() / 1000)

            // A queue that fails to parse is treated as empty, so the unreadable value is
            // overwritten when this event is saved.
            val queue = try { JSONArray(prefs.getString("queue", "[]")) } catch (_: Exception) { JSONArray() }
            queue.put(event)
            prefs.edit().putString("queue", queue.toString()).apply()
        }
        // Only the caller that flips the flag from false to true starts a sender. Other callers
        // return, and the running loop picks up their events because it rereads the queue on each
        // pass.
        if (!sending.compareAndSet(false, true)) return

        thread {
            try {
                while (true) {
                    val event = synchronized(lock) {
                        val queue = try { JSONArray(prefs.getString("queue", "[]")) } catch (_: Exception) { JSONArray() }
                        // The head event is read but left in the queue, so it is removed only
                        // after the server accepts it.
                        if (queue.length() == 0) null else queue.getJSONObject(0)
                    } ?: break

                    val delivered = try {
                        val connection = URL("https://trainer-api.example/api_english_app.php?action=session")
                            .openConnection() as HttpURLConnection
                        try {
                            connection.run {
                                requestMethod = "POST"
                                connectTimeout = 10_000
                                readTimeout = 10_000
                                doOutput = true
                                setRequestProperty("Content-Type", "application/json")
                                outputStream.use { it.write(event.toString().toByteArray(Charsets.UTF_8)) }
                                // A 422 answer also counts as delivered, so the event leaves the queue
                                responseCode in 200..299 || responseCode == 422
                            }
                        } finally {
                            connection.disconnect()
                        }
                    } catch (_: Exception) {
                        false
                    }

                    // On any failure the event stays at the head and the loop ends, so the next
                    // launch retries from that event.
                    if (!delivered) break

                    synchronized(lock) {
                        val queue = try { JSONArray(prefs.getString("queue", "[]")) } catch (_: Exception) { JSONArray() }
                        val remaining = JSONArray()
                        for (index in 0 until queue.length()) {
                            val item = queue.getJSONObject(index)
                            // Removal matches on event_id rather than position, so events appended
                            // while the request was in flight are kept.
                            if (item.optString("event_id") != event.getString("event_id")) {
                                remaining.put(item)
                            }
                        }
                        prefs.edit().putString("queue", remaining.toString()).apply()
                    }
                }
            } finally {
                // The flag is reset in finally so that an exception cannot leave it set and block
                // every later sender.
                sending.set(false)
            }
        }
    }

    companion object {
        private val lock = Any()
        private val sending = AtomicBoolean(false)
    }
}
