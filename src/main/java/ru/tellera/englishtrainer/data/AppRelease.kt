/*
 * Describes an available release by version name, numeric code and expected SHA-256.
 */
package ru.tellera.englishtrainer.data

data class AppRelease(val version: String, val code: Int, val sha256: String)
