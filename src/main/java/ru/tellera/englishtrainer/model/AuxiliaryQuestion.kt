package ru.tellera.englishtrainer.model

/**
 * question may hold the _____ gap that questionParts splits on.
 */
data class AuxiliaryQuestion(
    val key: String,
    val question: String,
    val answer: String,
    val completed: String,
    val translation: String,
    val explanation: String
)
