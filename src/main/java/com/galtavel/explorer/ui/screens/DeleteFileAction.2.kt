package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

private class DeleteFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem
) : () -> Unit {
    /**
     * Deletion is left to the view model. Nothing here refreshes the folder listing.
     */
    override fun invoke() {
        downloadsViewModel.deleteFile(file)
    }
}
