package ru.solsato.graphit.screens

import androidx.compose.runtime.Composable
import ru.solsato.graphit.ChatViewModel

// Placeholder declaration: the chat screen issue writes the screen.
@Composable
fun ChatScreen(
    userId: String,
    userName: String,
    chatDisplayName: String?,
    onBack: () -> Unit,
    onNavigateToProfile: () -> Unit,
    viewModel: ChatViewModel
) {
}

internal class MessageSwipeAction(private val viewModel: ChatViewModel) : (Float) -> Unit {
    override fun invoke(offset: Float): Unit = throw NotImplementedError("swipe")
}

@Composable
internal fun MessageItem(
    message: DisplayMessage,
    isMine: Boolean,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onLongPress: () -> Unit,
    onTap: () -> Unit,
    onSwipe: (Float) -> Unit,
    interlocutorId: String,
    currentUserId: String,
    swipeOffsetX: Float,
    maxSwipeDistancePx: Float
) {
}
