/*
 * Overwrites originalFile with the bytes of tempFile, closing both streams even on failure, and
 * returns the byte count copied.
 */
package ru.solsato.graphit

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun copyTempFileToOriginal(tempFile: File, originalFile: File): Long {
    return FileInputStream(tempFile).use { input ->
        FileOutputStream(originalFile).use { output ->
            input.copyTo(output)
        }
    }
}
