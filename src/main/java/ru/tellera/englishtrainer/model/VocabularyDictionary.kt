/*
 * Groups vocabulary cards under a slug, title and description.
 */
package ru.tellera.englishtrainer.model

data class VocabularyDictionary(
    val slug: String,
    val title: String,
    val description: String,
    val cards: List<VocabularyCard>,
)
