/*
 * Passes the captured file's id, not the file itself, to the downloads view model's
 * toggleFileSelection on every invocation.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

class ToggleFileSelectionAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : () -> Unit {
    override operator fun invoke() {
        downloadsViewModel.toggleFileSelection(file.id)
    }
}
