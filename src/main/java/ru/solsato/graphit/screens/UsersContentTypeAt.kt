/*
 * Turns a per-user content-type function into a lookup by index over a user list.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.User

internal class UsersContentTypeAt(
    private val contentType: (User) -> Any?,
    private val items: List<User>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
