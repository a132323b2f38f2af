/*
 * Orders DisplayMessage items earliest first by timestamp. Ties give 0, leaving their relative
 * order to the sort.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

private class TimestampOrderComparator : Comparator<DisplayMessage> {
    override fun compare(a: DisplayMessage, b: DisplayMessage): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
