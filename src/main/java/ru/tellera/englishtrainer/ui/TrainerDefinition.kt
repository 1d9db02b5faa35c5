/*
 * Describes one trainer: its id, display texts, and composable content taking data, a preferences
 * store and a no-argument lambda.
 */
package ru.tellera.englishtrainer.ui

import androidx.compose.runtime.Composable
import ru.tellera.englishtrainer.data.PreferencesStore
import ru.tellera.englishtrainer.model.EnglishData

internal data class TrainerDefinition(
    val id: String,
    val badge: String,
    val title: String,
    val description: String,
    val content: @Composable (EnglishData, PreferencesStore, () -> Unit) -> Unit,
)
