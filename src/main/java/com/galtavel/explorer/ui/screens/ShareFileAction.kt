/*
 * Shares a captured file in one of two ways: ShareFileAction delegates to the downloads view model
 * with the whole FileItem, while ShareFileViaRepositoryAction passes only the file's path to the
 * repository.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

class ShareFileAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : () -> Unit {
    override operator fun invoke() {
        downloadsViewModel.shareFile(file)
    }
}

/** Udostępnia plik przez repozytorium. */
internal class ShareFileViaRepositoryAction(
    private val fileRepository: FileRepository,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() {
        fileRepository.shareFile(file.path)
    }

}
