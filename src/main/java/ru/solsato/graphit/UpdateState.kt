/*
 * Steps of an app update check and download, one object per step. Available, DownloadProgress,
 * Downloaded and Error carry their own data.
 */
package ru.solsato.graphit

import java.io.File

sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    data class Available(val info: UpdateInfo) : UpdateState()
    object Downloading : UpdateState()
    data class DownloadProgress(val percent: Int) : UpdateState()
    data class Downloaded(val file: File) : UpdateState()
    data class Error(val message: String) : UpdateState()
}
