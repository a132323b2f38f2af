/*
 * Comparator that orders DisplayMessage values by ascending timestamp.
 */
package ru.solsato.graphit.screens

internal class TimestampComparator : Comparator<DisplayMessage> {
    override fun compare(o1: DisplayMessage, o2: DisplayMessage) = compareValues(o1.timestamp, o2.timestamp)
}
