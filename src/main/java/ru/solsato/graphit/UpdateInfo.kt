/*
 * Value type describing one update: version, download URL, notes, mandatory flag and size.
 */
package ru.solsato.graphit

data class UpdateInfo(
    val available: Boolean,
    val latestVersion: String,
    val downloadUrl: String,
    val releaseNotes: String,
    val mandatory: Boolean,
    val fileSize: Long
)
