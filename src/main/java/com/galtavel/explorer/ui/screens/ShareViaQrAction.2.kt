package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem

private class ShareViaQrAction(
    private val onShareViaQr: (FileItem) -> Unit,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() {
        // Passes the item on unchanged; the QR handling lives in the callback.
        onShareViaQr(file)
    }
}
