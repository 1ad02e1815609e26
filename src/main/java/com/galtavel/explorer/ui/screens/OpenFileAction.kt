/*
 * Opens one captured file in one of two ways: OpenFileAction goes through the downloads view model
 * with the whole FileItem, while OpenFileInSystemAppAction passes only its path straight to the
 * repository.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

class OpenFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : () -> Unit {
    override operator fun invoke() {
        downloadsViewModel.openFile(file)
    }
}

internal class OpenFileInSystemAppAction(
    private val fileRepository: FileRepository,
    private val file: FileItem
) : () -> Unit {
    override fun invoke() {
        fileRepository.openFile(file.path)
    }
}
