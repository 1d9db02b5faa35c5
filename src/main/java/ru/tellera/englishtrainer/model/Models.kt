/*
 * Shared helpers that turn org.json arrays into Kotlin lists, one element per index.
 */
package ru.tellera.englishtrainer.model

import org.json.JSONArray
import org.json.JSONObject

private inline fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { getJSONObject(it).let(transform) }

internal fun JSONArray.mapStrings(): List<String> =
    (0 until length()).map { getString(it) }
