/*
 * Holds a titled, slug-identified set of auxiliary questions.
 */
package ru.tellera.englishtrainer.model

data class QuestionSet(
    val slug: String,
    val title: String,
    val description: String,
    val questions: List<AuxiliaryQuestion>,
)
