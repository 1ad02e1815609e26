package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository

/** Udostępnia plik przez repozytorium. */
private class ShareFileAction(
    private val fileRepository: FileRepository,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() {
        // Only the path reaches the repository. The other item fields are not used.
        fileRepository.shareFile(file.path)
    }

}
