/*
 * Wraps one quick-jump item and its view model as a no-argument click handler; invoking it passes
 * both to openItem.
 */
package com.galtavel.explorer.ui.components

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.viewmodel.QuickJumpViewModel

internal class QuickJumpOpenAction(
    private val viewModel: QuickJumpViewModel,
    private val item: QuickJumpItem,
    private val onOpenFile: (FileItem) -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.openItem(item, onOpenFile)
    }
}
