package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

private class ToggleFileSelectionAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem
) : () -> Unit {
    /**
     * Only the file's id is passed, so selection is keyed by id.
     */
    override fun invoke() {
        downloadsViewModel.toggleFileSelection(file.id)
    }
}
