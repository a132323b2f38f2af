/*
 * Scrolls the list to the newest message, jumping there on first load and animating on later
 * calls.
 */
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
    if (uiState.value.messages.isEmpty()) return
    // Index of the last message: five messages give 4.
    val target = uiState.value.messages.size - 1
    // First load jumps straight to the last message; later updates animate.
    if (isFirstLoad.value) {
        listState.scrollToItem(target)
        // Clearing the flag sends every later call down the delayed, animated path.
        isFirstLoad.value = false
        return
    }
    delay(80)
    listState.animateScrollToItem(target)
}
