/*
 * Passes a file fixed at construction, together with the name given on each call, to the downloads
 * view model's renameFile.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

class RenameFileDialogAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : (String) -> Unit {
    override operator fun invoke(newName: String) {
        downloadsViewModel.renameFile(file, newName)
    }
}
