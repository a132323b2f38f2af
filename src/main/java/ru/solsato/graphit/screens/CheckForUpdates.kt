/*
 * Private suspend wrapper that hands the update check to UpdateManager with this context.
 */
package ru.solsato.graphit.screens

import android.content.Context
import ru.solsato.graphit.UpdateManager

private suspend fun checkForUpdates(context: Context) {
    UpdateManager.checkForUpdates(context)
}
