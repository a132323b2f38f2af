package ru.solsato.graphit

import android.content.Context

private suspend fun syncUnreadCounts(context: Context) {
    // MainActivity syncs itself. Any other context syncs with the server directly.
    if (context is MainActivity) {
        context.syncUnreadCountsAfterLogin(context)
    } else {
        syncUnreadCountsWithServer(context)
    }
}
