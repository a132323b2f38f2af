/*
 * Draws one row of a lazy message list. It looks up the message by index, works out whether it is
 * the current user's and whether it is selected, and hands remembered callback objects and swipe
 * values to MessageItem, followed by a 4 dp gap. Because uiState and swipeOffset are read during
 * composition, changes to them recompose the row.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatUiState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.solsato.graphit.ChatViewModel

internal class MessageListItem(
    val items: List<DisplayMessage>,
    val currentUserId: String,
    val isSelectionMode: Boolean,
    val viewModel: ChatViewModel,
    val interlocutorId: String,
    val maxSwipeDistancePx: Float,
    val uiState: State<ChatUiState>,
    val swipeOffset: MutableState<Float>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws.
        val message = items[index]
        MessageItem(
            message = message,
            isMine = message.sender_id == currentUserId,
            isSelectionMode = isSelectionMode,
            isSelected = uiState.value.selectedMessages.contains(message.id),
            onLongPress = remember(isSelectionMode, viewModel, message) {
                EnterSelectionAction(isSelectionMode, viewModel, message)
            },
            onTap = remember(isSelectionMode, viewModel, message) {
                ToggleSelectionAction(isSelectionMode, viewModel, message)
            },
            onSwipe = remember(viewModel) { MessageSwipeAction(viewModel) },
            interlocutorId = interlocutorId,
            currentUserId = currentUserId,
            swipeOffsetX = swipeOffset.value,
            maxSwipeDistancePx = maxSwipeDistancePx,
            onFileClick = remember(viewModel) { FileClickAction(viewModel) }
        )
        Spacer(modifier = Modifier.height(4.dp))
    }
}
