/*
 * Binds one file to a share-via-QR callback as a no-argument action that passes that file on.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem

/** Udostępnia plik przez kod QR. */
private class ShareViaQrAction(
    private val onShareViaQr: (FileItem) -> Unit,
    private val file: FileItem,
) : () -> Unit {
    override fun invoke() {
        onShareViaQr(file)
    }

}
