package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsUiState
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.SyncUiState

// Top-level helpers of the downloads feed screen.
// They read and write the screen's state delegates and hold the batch move handler.
fun readUiState(delegate: State<DownloadsUiState>): DownloadsUiState = delegate.value

/**
 * Reading value during composition subscribes the caller, so it recomposes when this state
 * changes.
 */
private fun readSendToPeerFile(delegate: MutableState<FileItem?>): FileItem? = delegate.value

fun writeSendToPeerFile(
    delegate: MutableState<FileItem?>,
    value: FileItem?
) {
    // With the default structural-equality policy of mutableStateOf, writing an equal value does
    // not trigger recomposition.
    delegate.value = value
}

private fun readShowBatchSendToPeerDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

fun writeShowBatchSendToPeerDialog(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowBatchDeleteConfirmation(delegate: MutableState<Boolean>): Boolean = delegate.value

fun writeShowBatchDeleteConfirmation(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowBatchMoveDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

fun writeShowBatchMoveDialog(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowBatchActionMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

fun writeShowBatchActionMenu(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowNewFolderDialog(delegate: MutableState<Boolean>): Boolean = delegate.value

fun writeShowNewFolderDialog(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readNewFolderNameInput(delegate: MutableState<String>): String = delegate.value

fun writeNewFolderNameInput(
    delegate: MutableState<String>,
    value: String
) {
    delegate.value = value
}

private fun readShowSourceMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeShowSourceMenu(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readShowTypeMenu(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeShowTypeMenu(
    delegate: MutableState<Boolean>,
    value: Boolean
) {
    delegate.value = value
}

private fun readSyncState(delegate: State<SyncUiState>): SyncUiState = delegate.value

private fun readSyncStateAgain(delegate: State<SyncUiState>): SyncUiState = delegate.value

/**
 * Handles the destination picked in the batch move dialog. destinationPath is handed to the view
 * model unchanged, with no check here for an empty or repeated path.
 */
private fun onBatchMoveDestination(
    viewModel: DownloadsViewModel,
    showBatchMoveDialog: MutableState<Boolean>,
    destinationPath: String
) {
    // The dialog is hidden before the move starts, so it is already dismissed even if
    // moveSelectedFiles throws.
    writeShowBatchMoveDialog(delegate = showBatchMoveDialog, value = false)
    viewModel.moveSelectedFiles(destinationPath)
}
