/*
 * Compares two DisplayMessage items by timestamp through compareValues, so the earlier one comes
 * first and equal timestamps tie.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

private class TimestampSortComparator : Comparator<DisplayMessage> {
    override fun compare(a: DisplayMessage, b: DisplayMessage): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
