/*
 * Turns a per-user key function into a key lookup by index over a user list.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.User

internal class UsersKeyAt(
    private val key: (User) -> Any,
    private val items: List<User>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
