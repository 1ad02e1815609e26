/*
 * Each invocation passes the same file, fixed when the action was built, to the downloads view
 * model's openFile.
 */
package com.galtavel.explorer.ui.screens

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.viewmodel.DownloadsViewModel

class OpenFileFromMenuAction(
    private val downloadsViewModel: DownloadsViewModel,
    private val file: FileItem,
) : () -> Unit {
    override operator fun invoke() {
        downloadsViewModel.openFile(file)
    }
}
