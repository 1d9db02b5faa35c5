/*
 * Wraps the API 26 Notification.Builder and NotificationChannel constructors as static calls that
 * pass their arguments straight through. Callers must run on API 26 or later, because both
 * constructors need that level.
 */
package ru.tellera.englishtrainer.data

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

/**
 * Thin wrappers over the API 26 notification constructors.
 */
object NotificationApi26 {
    @JvmStatic
    fun notificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    /**
     * Takes nothing and does nothing.
     */
    @JvmStatic
    fun noOp() {
    }
}
