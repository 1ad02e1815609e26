package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

/**
 * Binds one file at construction so the click handler takes no arguments.
 */
class OpenFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : () -> Unit {
    override operator fun invoke() {
        downloadsViewModel.openFile(file)
    }
}
