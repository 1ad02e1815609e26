/*
 * Edits a note in a dialog through local state copies of its title, content, tags, color and pin
 * flag, so the passed NoteItem is never modified here. Each value goes to NoteEditDialogContent
 * with a setter lambda, which keeps all state in this function. Saving sends the five current
 * values to onSave in one call, while dismissing only calls onDismiss.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galtavel.explorer.model.NoteItem

@Composable
fun NoteEditDialog(
    note: NoteItem,
    onDismiss: () -> Unit,
    onSave: (title: String, content: String, tags: List<String>, colorHex: String, isPinned: Boolean) -> Unit
) {
    // remember has no key, so these values are read from note only on first composition, and a
    // different note passed later does not reset the edits.
    var editingTitle by remember { mutableStateOf(note.title) }
    var editingContent by remember { mutableStateOf(note.content) }
    // toMutableList makes a new list, so changing tags here never touches note.tags.
    var editingTags by remember { mutableStateOf(note.tags.toMutableList()) }
    // Holds text typed for a tag not yet added, apart from the committed tag list, and starts
    // empty.
    var editingTagInput by remember { mutableStateOf("") }
    var isAddingTag by remember { mutableStateOf(false) }
    var editingColorHex by remember { mutableStateOf(note.colorHex) }
    var editingIsPinned by remember { mutableStateOf(note.isPinned) }
    var showCopiedToast by remember { mutableStateOf(false) }

    val clipboardManager = LocalClipboardManager.current

    // Background follows the currently selected note color
    val bgColor = remember(editingColorHex) {
        parseHexColor(editingColorHex)
    }

    // ── Editor Dialog ──
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // With usePlatformDefaultWidth off, these fractions size the surface against the whole
        // window: 94% of its width and 90% of its height.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(20.dp),
            color = bgColor,
            tonalElevation = 6.dp
        ) {
            // The onSave lambda reads the state when it runs, so it sends the values current at
            // click time rather than those at composition.
            NoteEditDialogContent(
                note = note,
                onDismiss = onDismiss,
                editingIsPinned = editingIsPinned,
                onToggleEditPinned = { editingIsPinned = !editingIsPinned },
                editingTitle = editingTitle,
                onEditingTitleChange = { editingTitle = it },
                editingTags = editingTags,
                onEditingTagsChange = { editingTags = it },
                isAddingTag = isAddingTag,
                onSetIsAddingTag = { isAddingTag = it },
                editingTagInput = editingTagInput,
                onSetEditingTagInput = { editingTagInput = it },
                editingContent = editingContent,
                onSetEditingContent = { editingContent = it },
                editingColorHex = editingColorHex,
                onSetEditingColor = { editingColorHex = it },
                clipboardManager = clipboardManager,
                onSave = {
                    onSave(editingTitle, editingContent, editingTags, editingColorHex, editingIsPinned)
                },
                showCopiedToast = showCopiedToast,
                onCopiedToastChange = { showCopiedToast = it }
            )
        }
    }
}
