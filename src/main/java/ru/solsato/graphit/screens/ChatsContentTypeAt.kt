/*
 * Turns a per-chat content-type function into a lookup by index over a fixed chat list.
 */
package ru.solsato.graphit.screens

import ru.solsato.graphit.ChatWithPreview

internal class ChatsContentTypeAt(
    private val contentType: (ChatWithPreview) -> Any?,
    private val items: List<ChatWithPreview>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
