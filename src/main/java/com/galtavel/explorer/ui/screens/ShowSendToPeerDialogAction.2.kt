package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem

private class ShowSendToPeerDialogAction(
    private val file: FileItem,
    private val showSendToPeerDialogForFileState: MutableState<FileItem?>
) : () -> Unit {
    /**
     * A non-null value acts as the signal to open the send dialog for this file.
     */
    override fun invoke() {
        showSendToPeerDialogForFileState.value = file
    }
}
