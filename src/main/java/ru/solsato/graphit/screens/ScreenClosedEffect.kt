/*
 * Disposal result that calls the view model's onScreenClosed when the effect leaves composition.
 */
package ru.solsato.graphit.screens

import androidx.compose.runtime.DisposableEffectResult
import ru.solsato.graphit.ChatViewModel

internal class ScreenClosedEffect(private val viewModel: ChatViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.onScreenClosed()
    }
}
