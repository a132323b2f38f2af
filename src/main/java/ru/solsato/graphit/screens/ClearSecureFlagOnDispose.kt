/*
 * Disposal result that clears FLAG_SECURE from the activity's window when the effect leaves
 * composition.
 */
package ru.solsato.graphit.screens

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

internal class ClearSecureFlagOnDispose(private val activity: ComponentActivity?) : DisposableEffectResult {
    override fun dispose() {
        // If the activity or its window is null, nothing happens.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
