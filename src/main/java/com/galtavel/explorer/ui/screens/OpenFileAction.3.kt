package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository

internal class OpenFileAction(
    private val fileRepository: FileRepository,
    private val file: FileItem
) : () -> Unit {
    override fun invoke() {
        // Called directly on the caller's thread with no coroutine, unlike rename, which launches
        // in scope.
        fileRepository.openFile(file.path)
    }
}
