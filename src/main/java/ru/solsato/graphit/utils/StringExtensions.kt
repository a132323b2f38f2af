/*
 * Strips leading whitespace from every line and trailing whitespace from the text's end.
 */
package ru.solsato.graphit.utils

fun String.cleanMessage(): String {
    return trimIndent()
        .lines()
        .map { it.trimStart() }
        .joinToString("\n")
        .replace("\n+$".toRegex(), "").trimEnd()
}
