package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

private class OpenFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem
) : () -> Unit {
    /**
     * Opening is left entirely to the view model.
     */
    override fun invoke() {
        downloadsViewModel.openFile(file)
    }
}
