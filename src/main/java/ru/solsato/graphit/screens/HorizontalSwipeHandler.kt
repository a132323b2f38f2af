/*
 * Pointer input handler that turns horizontal drags into a leftward swipe offset held in shared
 * state. When the gesture ends or is cancelled, it springs the offset back to zero. The offset is
 * written directly while dragging and by animations launched in the supplied scope.
 */
package ru.solsato.graphit.screens

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HorizontalSwipeHandler(
    private val scope: CoroutineScope,
    private val swipeOffset: MutableState<Float>,
    private val maxSwipeDistancePx: Float
) : PointerInputEventHandler {

    /**
     * Each drag delta is added to the offset and clamped to [-maxSwipeDistancePx, 0]. With a max
     * of 100, an offset of -90 and a delta of -30 give -100, so only leftward swipes move it.
     */
    override suspend fun PointerInputScope.invoke() {
        // Both drag end and cancel spring the offset back to rest.
        detectHorizontalDragGestures(
            onDragEnd = {
                scope.launch {
                    animate(swipeOffset.value, 0f, animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f)) { value, _ ->
                        swipeOffset.value = value
                    }
                }
            },
            onDragCancel = {
                scope.launch {
                    animate(swipeOffset.value, 0f, animationSpec = spring(dampingRatio = 0.5f)) { value, _ ->
                        swipeOffset.value = value
                    }
                }
            }
        ) { _, dragAmount ->
            swipeOffset.value = (swipeOffset.value + dragAmount).coerceIn(-maxSwipeDistancePx, 0f)
        }
    }
}
