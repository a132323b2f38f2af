/*
 * Orders display messages oldest first by comparing their timestamp fields with compareValues.
 */
package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

class MessageTimestampComparator : Comparator<DisplayMessage> {
    override fun compare(o1: DisplayMessage, o2: DisplayMessage): Int {
        return compareValues(o1.timestamp, o2.timestamp)
    }
}
