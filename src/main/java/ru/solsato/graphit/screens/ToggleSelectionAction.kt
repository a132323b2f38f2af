/*
 * Callback that toggles the message's selection only while selection mode is active, the
 * counterpart of EnterSelectionAction.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatViewModel

internal class ToggleSelectionAction(
    private val isSelectionMode: Boolean,
    private val viewModel: ChatViewModel,
    private val message: DisplayMessage
) : () -> Unit {

    override fun invoke() {
        if (isSelectionMode) viewModel.toggleMessageSelection(message.id)
    }
}
