/*
 * Hands a file fixed at construction to the downloads view model's deleteFile each time the action
 * is invoked.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

class DeleteFileConfirmAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : () -> Unit {
    override operator fun invoke() {
        downloadsViewModel.deleteFile(file)
    }
}
