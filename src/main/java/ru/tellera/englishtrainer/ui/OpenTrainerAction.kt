/*
 * Click handler that passes the bound trainer's id to onOpen.
 */
package ru.tellera.englishtrainer.ui

private class OpenTrainerAction(
    private val onOpen: (String) -> Unit,
    private val trainer: TrainerDefinition,
) : () -> Unit {
    override fun invoke() {
        onOpen(trainer.id)
    }
}
