/*
 * Draws the notes list from the state flow of NotesViewModel and passes every tap back to it as a
 * call, so the screen keeps no state of its own beyond the clipboard handle. The search field, the
 * tag chips, the status line and the list all read one uiState snapshot. The editor dialog and the
 * prompt dialog are drawn after the main column, and they appear only while that state holds an
 * open editor or prompt text. Sending a note crosses tabs: the note's file is set on SyncViewModel
 * first and onOpenSyncSettings is called after it, so the Sync tab finds the file already chosen.
 */
package com.galtavel.explorer.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.NoteItem
import com.galtavel.explorer.ui.components.NoteEditDialog
import com.galtavel.explorer.ui.components.parseHexColor
import com.galtavel.explorer.viewmodel.NotesViewModel
import com.galtavel.explorer.viewmodel.SyncViewModel
import java.io.File

/**
 * The Notes tab: search, tag chips, the notes (pinned first), the editor, and the Gemini prompt
 * of the shown notes. A note's file can be handed to the Sync tab to send.
 */
@Composable
fun NotesScreen(
    viewModel: NotesViewModel,
    syncViewModel: SyncViewModel,
    onOpenSyncSettings: () -> Unit
) {
    // Collecting the flow recomposes the screen on each new state, so every branch below reads one
    // consistent snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val clipboardManager = LocalClipboardManager.current

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The search field takes the row's spare width through weight(1f), and the two icon
        // buttons keep their natural size.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = uiState.searchQuery,
                onValueChange = { viewModel.setSearchQuery(it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search notes...") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The prompt is built in the view model; the dialog at the end of this function opens
            // once it sets geminiPromptText.
            IconButton(onClick = { viewModel.generateGeminiPrompt() }) {
                Icon(Icons.Default.AutoAwesome, contentDescription = "Gemini prompt")
            }
            IconButton(onClick = { viewModel.openNewNote() }) {
                Icon(Icons.Default.Add, contentDescription = "New note")
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                // The All chip counts as selected when no tag is set. Tapping it passes the
                // current tag back to selectTag, and it does nothing when no tag is selected.
                FilterChip(selected = uiState.selectedTag == null, onClick = { uiState.selectedTag?.let { viewModel.selectTag(it) } }, label = { Text("All") })
            }
            items(uiState.availableTags) { tag ->
                FilterChip(selected = uiState.selectedTag == tag, onClick = { viewModel.selectTag(tag) }, label = { Text("#$tag") })
            }
        }
        // A status line stays on screen until OK clears it through the view model.
        uiState.statusMessage?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.tertiary, modifier = Modifier.weight(1f))
                TextButton(onClick = { viewModel.clearStatusMessage() }) { Text("OK") }
            }
        }
        // The empty hint waits for loading to end, so it does not show before the first notes
        // arrive; it also shows whenever filteredNotes is empty after loading.
        if (uiState.filteredNotes.isEmpty() && !uiState.isLoading) {
            Text("No notes yet. Tap + to write one.", color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(top = 24.dp))
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 8.dp)) {
            // Rows are keyed by note id, so each row stays tied to its note when pinning or
            // filtering reorders the list. Send wraps the note's filePath in a FileItem for the
            // Sync view model before switching tabs.
            items(uiState.filteredNotes, key = { it.id }) { note ->
                NoteCard(
                    note = note,
                    onOpen = { viewModel.openEditNote(note) },
                    onTogglePin = { viewModel.togglePin(note) },
                    onDelete = { viewModel.deleteNote(note) },
                    onSend = {
                        syncViewModel.setFileToSend(FileItem.fromFile(File(note.filePath)))
                        onOpenSyncSettings()
                    }
                )
            }
        }
    }

    // Copied to a local so the null check below smart-casts it for the dialog.
    val editingNote = uiState.editingNote
    // The editor needs both the open flag and a note; either one alone draws nothing.
    if (uiState.isEditorOpen && editingNote != null) {
        // Save goes straight to saveNote by reference, and dismissing calls closeEditor.
        NoteEditDialog(note = editingNote, onDismiss = { viewModel.closeEditor() }, onSave = viewModel::saveNote)
    }

    // The dialog lives as long as geminiPromptText is non-null. Copy, Close and outside dismissal
    // all end it through dismissGeminiPrompt, and Copy writes the full prompt to the clipboard
    // first.
    uiState.geminiPromptText?.let { prompt ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissGeminiPrompt() },
            title = { Text("Gemini Prompt") },
            text = {
                SelectionContainer(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // Long prompts scroll inside the 420 dp cap, and SelectionContainer lets part
                    // of the text be selected by hand.
                    Text(prompt, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                Button(onClick = {
                    clipboardManager.setText(AnnotatedString(prompt))
                    viewModel.dismissGeminiPrompt()
                }) { Text("Copy") }
            },
            dismissButton = { TextButton(onClick = { viewModel.dismissGeminiPrompt() }) { Text("Close") } }
        )
    }
}

/**
 * Shows one note as a tinted card: tapping the card opens the note, while the three icon buttons
 * pin, send or delete it without opening it.
 */
@Composable
private fun NoteCard(note: NoteItem, onOpen: () -> Unit, onTogglePin: () -> Unit, onDelete: () -> Unit, onSend: () -> Unit) {
    // The card's fill color comes from the note's colorHex through parseHexColor.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        color = parseHexColor(note.colorHex)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank title shows as Untitled and is cut to one line with an ellipsis.
                Text(note.title.ifBlank { "Untitled" }, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton(onClick = onTogglePin) {
                    // Pinned notes get an amber tint and unpinned ones a gray tint; the
                    // description names the action a tap will take.
                    Icon(
                        Icons.Default.PushPin,
                        contentDescription = if (note.isPinned) "Unpin ${note.title}" else "Pin ${note.title}",
                        tint = if (note.isPinned) Color(0xFFFFB74D) else Color(0xFF94A3B8)
                    )
                }
                IconButton(onClick = onSend) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send ${note.title}") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete ${note.title}") }
            }
            // The body preview stops at four lines.
            Text(note.content, maxLines = 4, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            if (note.tags.isNotEmpty()) {
                // Tags are joined with spaces, each with a leading #; for example [work, trip]
                // becomes "#work #trip". The line is left out when the note has no tags.
                Text(note.tags.joinToString(" ") { "#$it" }, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
