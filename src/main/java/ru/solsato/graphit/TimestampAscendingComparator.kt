/*
 * Sorts DisplayMessage items by ascending timestamp. Equal timestamps return 0, so a stable sort
 * keeps their order.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

private class TimestampAscendingComparator : Comparator<DisplayMessage> {
    override fun compare(a: DisplayMessage, b: DisplayMessage): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
