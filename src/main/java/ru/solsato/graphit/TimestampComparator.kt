package ru.solsato.graphit

import ru.solsato.graphit.screens.DisplayMessage

/**
 * Comparator для сортировки сообщений по timestamp
 */
class TimestampComparator : Comparator<DisplayMessage> {
    override fun compare(a: DisplayMessage, b: DisplayMessage): Int {
        // Ascending, oldest first; ties return 0, so a stable sort keeps their input order.
        return compareValues(a.timestamp, b.timestamp)
    }
}
