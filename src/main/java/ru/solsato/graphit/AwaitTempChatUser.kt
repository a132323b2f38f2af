package ru.solsato.graphit

import kotlinx.coroutines.CompletableDeferred

// suspend функция для ожидания пользователя временного чата
suspend fun awaitTempChatUser(deferred: CompletableDeferred<User>): User {
    // Suspends until the deferred is completed, and rethrows if it completed with an exception.
    return deferred.await()
}
