/*
 * Turns a per-chat key function into a key lookup by index over a chat list.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatWithPreview

internal class ChatsKeyAt(
    private val key: (ChatWithPreview) -> Any,
    private val items: List<ChatWithPreview>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
