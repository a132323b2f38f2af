/*
 * Orders DisplayMessage items by ascending timestamp, using the timestamps' natural ordering.
 */
package ru.solsato.graphit

import kotlin.comparisons.compareValues

import ru.solsato.graphit.screens.DisplayMessage

class ShowLocalMessagesTimestampComparator : Comparator<DisplayMessage> {
    override fun compare(
        a: DisplayMessage,
        b: DisplayMessage
    ): Int {
        // compareValues sorts a null timestamp first.
        return compareValues(a.timestamp, b.timestamp)
    }
}
