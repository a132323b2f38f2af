/*
 * Draws one chat row of a lazy list by its index and picks either a loading placeholder or a live
 * preview. Rows that are still loading get shared handlers that do nothing, so taps and long
 * presses on them are ignored. Loaded rows get handler objects remembered against their inputs.
 */
package ru.solsato.graphit.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.solsato.graphit.ChatWithPreview
import ru.solsato.graphit.ChatsViewModel

internal class ChatsItemContent(
    private val items: List<ChatWithPreview>,
    private val viewModel: ChatsViewModel,
    private val onChatClick: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the items list throws from this lookup.
        val item = items[index]
        if (item.isLoading) {
            ChatItem(
                chat = item.chat,
                previewText = "Загрузка...",
                onClick = remember { LoadingPrimaryAction },
                onLongPress = remember { LoadingSecondaryAction },
                false,
            )
        } else {
            ChatItem(
                chat = item.chat,
                previewText = item.previewText,
                onClick = remember(viewModel, item, onChatClick) {
                    // Built again only when the view model, item or callback changes.
                    PreviewChatClick(viewModel, item, onChatClick)
                },
                onLongPress = remember(viewModel, item) { PreviewDeleteClick(viewModel, item) },
            )
        }
    }
}
