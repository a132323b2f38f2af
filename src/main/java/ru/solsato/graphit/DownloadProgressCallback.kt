/*
 * Passes each download progress value into the view model's downloadProgress state.
 */
package ru.solsato.graphit

internal class DownloadProgressCallback(private val viewModel: ChatViewModel) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        viewModel.updateState { it.copy(downloadProgress = progress) }
    }
}
