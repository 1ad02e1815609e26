package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

private class RenameFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem
) : (String) -> Unit {
    /**
     * The new name is passed through exactly as entered, with nothing checked or trimmed here.
     */
    override fun invoke(newName: String) {
        downloadsViewModel.renameFile(file, newName)
    }
}
