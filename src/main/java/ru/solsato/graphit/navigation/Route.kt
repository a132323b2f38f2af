/*
 * Defines navigation destinations as route strings; Profile and Chat hold userId and userName
 * placeholders for withArgs to fill.
 */
package ru.solsato.graphit.navigation

sealed class Route(val route: String) {
    object Registration : Route("registration")
    object PasswordLogin : Route("password_login")
    object Chats : Route("chats")
    object Contacts : Route("contacts")
    object Settings : Route("settings")
    object Profile : Route("profile/{userId}/{userName}")
    object Chat : Route("chat/{userId}/{userName}")

    // Вспомогательные функции для создания маршрутов с аргументами
    fun withArgs(vararg args: String): String {
        /**
         * Fills the placeholders from the first two args in order; fewer than two throws an index
         * error, and routes without placeholders ignore args.
         */
        return when (this) {
            is Profile -> "profile/${args[0]}/${args[1]}"
            is Chat -> "chat/${args[0]}/${args[1]}"
            else -> this.route
        }
    }
}
