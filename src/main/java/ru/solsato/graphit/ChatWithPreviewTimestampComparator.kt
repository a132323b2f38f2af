/*
 * Sorts chats newest first by comparing their timestamps in swapped order.
 */
package ru.solsato.graphit

import kotlin.comparisons.compareValues

class ChatWithPreviewTimestampComparator : Comparator<ChatWithPreview> {
    override fun compare(a: ChatWithPreview, b: ChatWithPreview) = compareValues(b.timestamp, a.timestamp)
}
