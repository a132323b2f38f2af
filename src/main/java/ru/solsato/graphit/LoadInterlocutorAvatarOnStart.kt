/*
 * Suspending start-up hook that only calls loadInterlocutorAvatar on the view model.
 */
package ru.solsato.graphit

internal suspend fun ChatViewModel.loadInterlocutorAvatarOnStart() {
    loadInterlocutorAvatar()
}
