package ru.solsato.graphit

import android.content.Context

private suspend fun syncUnreadCounts(context: Context) {
    // MainActivity syncs itself. Any other context falls back to the view model.
    if (context is MainActivity) {
        context.syncUnreadCountsAfterLogin(context)
    } else {
        syncUnreadCountsViaViewModel(context)
    }
}
