/*
 * Holds one news entry as an id, a title, a body text and a date string.
 */
package ru.tellera.englishtrainer.data

data class AppNews(val id: Long, val title: String, val body: String, val date: String)
