/*
 * Holds the English data with its checking flag, status message and last-check timestamp.
 */
package ru.tellera.englishtrainer.data

import ru.tellera.englishtrainer.model.EnglishData

data class DataUiState(val data: EnglishData, val isChecking: Boolean = false, val message: String = "Встроенная база готова", val lastSuccessfulCheck: Long = 0)
