/*
 * Every invocation stores this action's file in the shared nullable state, overwriting any file
 * placed there earlier, including by other actions.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import com.galtavel.explorer.model.FileItem

class ShowSendToPeerDialogFromMenuAction(
    private val file: FileItem,
    private val showSendToPeerDialogForFileState: MutableState<FileItem?>,
) : () -> Unit {
    override operator fun invoke() {
        showSendToPeerDialogForFileState.value = file
    }
}
