package ru.tellera.englishtrainer.data

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

/**
 * Thin wrappers over the API 26 notification constructors.
 */
object AppUpdateExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun m(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    /**
     * Takes nothing and does nothing.
     */
    @JvmStatic
    fun m() {
    }
}
