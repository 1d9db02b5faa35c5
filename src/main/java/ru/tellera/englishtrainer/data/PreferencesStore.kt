/*
 * Stores trainer progress, selected-item sets and plain int and boolean settings in one private
 * SharedPreferences file, keeping each kind apart by a key prefix ("progress.", "selected.",
 * "int.", "bool."). Every write uses apply(), which updates memory at once and saves to disk in
 * the background. Progress counters start at 0 when no value is stored.
 */
package ru.tellera.englishtrainer.data

import android.content.Context
import android.content.SharedPreferences

class PreferencesStore(context: Context) {
    private val preferences = context.getSharedPreferences("trainer_preferences", Context.MODE_PRIVATE)

    fun progress(trainer: String, key: String): Int =
        preferences.getInt("progress.$trainer.$key", 0)

    fun markCorrect(trainer: String, key: String) {
        val next = progress(trainer, key) + 1
        preferences.edit().putInt("progress.$trainer.$key", next).apply()
    }

    fun markMastered(trainer: String, key: String) {
        // Raises the counter to at least 3 and leaves a higher value alone, so 1 becomes 3 and 5
        // stays 5.
        preferences.edit().putInt("progress.$trainer.$key", progress(trainer, key).coerceAtLeast(3)).apply()
    }

    fun selected(key: String): Set<String> =
        preferences.getStringSet("selected.$key", emptySet())?.toSet().orEmpty()

    fun saveSelected(key: String, values: Set<String>) {
        preferences.edit().putStringSet("selected.$key", values).apply()
    }

    fun int(key: String, default: Int): Int = preferences.getInt("int.$key", default)

    fun saveInt(key: String, value: Int) {
        preferences.edit().putInt("int.$key", value).apply()
    }

    fun boolean(key: String, default: Boolean): Boolean = preferences.getBoolean("bool.$key", default)

    fun saveBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean("bool.$key", value).apply()
    }
}
