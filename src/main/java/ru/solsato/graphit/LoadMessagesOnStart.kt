/*
 * Suspending start-up hook that only calls loadMessages on the view model.
 */
package ru.solsato.graphit

internal suspend fun ChatViewModel.loadMessagesOnStart() {
    loadMessages()
}
