/*
 * Two-valued outcome of a vocabulary answer: correct or wrong.
 */
package ru.tellera.englishtrainer.ui

internal enum class VocabularyResult {
    Correct,
    Wrong,
}
