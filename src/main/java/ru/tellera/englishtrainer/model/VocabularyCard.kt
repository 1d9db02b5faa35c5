/*
 * Holds one vocabulary prompt with its accepted answers and part of speech.
 */
package ru.tellera.englishtrainer.model

data class VocabularyCard(
    val key: String,
    val prompt: String,
    val answers: List<String>,
    val partOfSpeech: String,
)
