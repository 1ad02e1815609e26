/*
 * Provides the colour parser and the stateless body of the note editor. Every editing value comes
 * in as a parameter and every change goes out through a callback, so the caller owns the draft and
 * decides what Save commits. The tag row mixes two sources: tags set by hand, which can be
 * removed, and tags found in the content by NoteItem.extractTags, which are shown for information
 * only. The palette swatches are drawn with parseHexColor.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.NoteItem
import kotlinx.coroutines.delay

/** "#RRGGBB" or "#AARRGGBB"; anything else gives the default note colour. */
fun parseHexColor(hex: String): Color {
    // Only one leading "#" is removed. The length is checked further down, so "abc" parses here
    // but still ends up with the default colour.
    val digits = hex.removePrefix("#")
    // Text that is not hexadecimal, such as "zz1122", fails toLongOrNull and returns the default
    // at once.
    val value = digits.toLongOrNull(16) ?: return Color(0xFF25282A)
    return when (digits.length) {
        // Six digits get full opacity from the OR with the alpha byte, so "#3366CC" becomes
        // 0xFF3366CC.
        6 -> Color(0xFF000000 or value)
        // Eight digits are used as they are, with alpha first.
        8 -> Color(value)
        else -> Color(0xFF25282A)
    }
}

/** The editor's body: title, tags, colour, pin, the Markdown content, copy and save. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NoteEditDialogContent(
    note: NoteItem,
    onDismiss: () -> Unit,
    editingIsPinned: Boolean,
    onToggleEditPinned: () -> Unit,
    editingTitle: String,
    onEditingTitleChange: (String) -> Unit,
    editingTags: MutableList<String>,
    onEditingTagsChange: (MutableList<String>) -> Unit,
    isAddingTag: Boolean,
    onSetIsAddingTag: (Boolean) -> Unit,
    editingTagInput: String,
    onSetEditingTagInput: (String) -> Unit,
    editingContent: String,
    onSetEditingContent: (String) -> Unit,
    editingColorHex: String,
    onSetEditingColor: (String) -> Unit,
    clipboardManager: ClipboardManager,
    onSave: () -> Unit,
    showCopiedToast: Boolean,
    onCopiedToastChange: (Boolean) -> Unit
) {
    // The "Copied" label hides itself: while showCopiedToast is true, an effect waits 1.5 s and
    // then reports false. The effect is keyed on Unit, so it starts when the flag turns true and
    // is cancelled if the flag turns false earlier. A second copy while the label is showing does
    // not restart the timer.
    if (showCopiedToast) {
        LaunchedEffect(Unit) {
            delay(1500)
            onCopiedToastChange(false)
        }
    }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Close editor") }
            // A blank id marks a note that has not been saved yet.
            Text(if (note.id.isBlank()) "New Note" else "Edit Note", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            if (showCopiedToast) Text("Copied", color = MaterialTheme.colorScheme.primary)
            NoteEditDialogPinIcon(editingIsPinned, onToggleEditPinned)
            // The title is copied as a Markdown heading, followed by a blank line and the content.
            // Title "Ideas" with content "x" gives a "# Ideas" line, an empty line and then "x".
            IconButton(onClick = {
                clipboardManager.setText(AnnotatedString("# $editingTitle\n\n$editingContent"))
                onCopiedToastChange(true)
            }) { Icon(Icons.Default.ContentCopy, contentDescription = "Copy note") }
            Button(onClick = onSave) { Text("Save") }
        }
        OutlinedTextField(
            value = editingTitle,
            onValueChange = onEditingTitleChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Title") },
            singleLine = true
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Tapping a manual tag removes it. The caller receives a new list without that tag,
            // and the list passed in is never changed in place.
            editingTags.forEach { tag ->
                InputChip(selected = false, onClick = { onEditingTagsChange(editingTags.filter { it != tag }.toMutableList()) }, label = { Text("#$tag ×") })
            }
            // Tags found in the content but not set by hand show as chips that do nothing on tap,
            // so they can only be removed by editing the text.
            NoteItem.extractTags(editingContent).filter { it !in editingTags }.forEach { tag ->
                AssistChip(onClick = {}, label = { Text("#$tag") })
            }
            if (isAddingTag) {
                OutlinedTextField(
                    value = editingTagInput,
                    onValueChange = onSetEditingTagInput,
                    label = { Text("Tag") },
                    singleLine = true
                )
                // The input is trimmed and one leading "#" is dropped, so " #work " becomes
                // "work". distinct() ignores a tag already in the list. The field is cleared and
                // closed even when the resulting tag is empty.
                TextButton(onClick = {
                    val tag = editingTagInput.trim().removePrefix("#")
                    if (tag.isNotEmpty()) onEditingTagsChange((editingTags + tag).distinct().toMutableList())
                    onSetEditingTagInput("")
                    onSetIsAddingTag(false)
                }) { Text("Add tag") }
            } else {
                AssistChip(onClick = { onSetIsAddingTag(true) }, label = { Text("+ Tag") })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The swatch whose hex equals editingColorHex gets a thick white ring. The match is a
            // plain string comparison, so a value that differs only in letter case is not shown as
            // selected.
            NoteItem.COLOR_PALETTE.forEach { (hex, name) ->
                Box(
                    modifier = Modifier.size(28.dp).clip(CircleShape).background(parseHexColor(hex))
                        .border(if (hex == editingColorHex) 3.dp else 1.dp, if (hex == editingColorHex) Color.White else Color.Gray, CircleShape)
                        .clickable { onSetEditingColor(hex) }
                        .semantics { contentDescription = "Colour $name" }
                )
            }
        }
        // weight(1f) gives the content field all the column height left over.
        OutlinedTextField(
            value = editingContent,
            onValueChange = onSetEditingContent,
            modifier = Modifier.fillMaxWidth().weight(1f),
            label = { Text("Content (Markdown, #tags)") }
        )
    }
}
