package ru.solsato.graphit

import kotlinx.coroutines.CompletableDeferred

// suspend функция для ожидания пользователя нового чата
suspend fun awaitNewChatUser(deferred: CompletableDeferred<User>): User {
    // Suspends until the deferred is completed, and rethrows if it completed with an exception.
    return deferred.await()
}
