package ru.solsato.graphit.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import ru.solsato.graphit.ChatUiState

internal suspend fun scrollToLatest(
    listState: LazyListState,
    uiState: State<ChatUiState>,
    isFirstLoad: MutableState<Boolean>
) {
    // An empty list has no last index to scroll to.
    if (uiState.uiStateOf().messages.isEmpty()) return
    val target = uiState.uiStateOf().messages.size - 1
    // First load jumps straight to the last message; later updates animate.
    if (isFirstLoad.isFirstLoadOf()) {
        listState.scrollToItem(target)
        // Cleared only after the jump, so every later call animates instead.
        isFirstLoad.setFirstLoad(false)
        return
    }
    // The target index was read before this 80 ms wait.
    delay(80)
    listState.animateScrollToItem(target)
}

private fun State<ChatUiState>.uiStateOf(): ChatUiState = value

private fun MutableState<Boolean>.isFirstLoadOf(): Boolean = value

private fun MutableState<Boolean>.setFirstLoad(firstLoad: Boolean) {
    value = firstLoad
}
