package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

class RenameFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : (String) -> Unit {
    /**
     * The new name comes at call time; the target file is fixed.
     */
    override operator fun invoke(newName: String) {
        downloadsViewModel.renameFile(file, newName)
    }
}
