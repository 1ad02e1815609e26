package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

private class ShowSendToPeerAction(
    private val file: FileItem,
    private val showSendToPeerDialogForFile: MutableState<FileItem?>,
) : () -> Unit {
    override fun invoke() {
        // Only records the file; whoever reads this state decides what to show.
        showSendToPeerDialogForFile.value = file
    }
}
