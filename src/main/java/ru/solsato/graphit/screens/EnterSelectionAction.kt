/*
 * Callback that starts selection mode and marks the given message as selected; it does nothing
 * when selection mode is already on.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatViewModel

internal class EnterSelectionAction(
    private val isSelectionMode: Boolean,
    private val viewModel: ChatViewModel,
    private val message: DisplayMessage
) : () -> Unit {

    override fun invoke() {
        if (!isSelectionMode) {
            viewModel.enterSelectionMode()
            // Selection mode is entered before the message is toggled.
            viewModel.toggleMessageSelection(message.id)
        }
    }
}
