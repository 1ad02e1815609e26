package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository

private class ShareFileAction(
    private val fileRepository: FileRepository,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() {
        // Runs synchronously on the calling thread, unlike delete, which launches a coroutine.
        fileRepository.shareFile(file.path)
    }
}
