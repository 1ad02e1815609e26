/*
 * Callback that stores one item in the shared state naming which file the send-to-peer dialog is
 * for.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem

internal class ShowSendToPeerAction(
    private val file: FileItem,
    private val showSendToPeerDialogForFile: androidx.compose.runtime.MutableState<FileItem?>
) : () -> Unit {
    override fun invoke() {
        showSendToPeerDialogForFile.value = file
    }
}
