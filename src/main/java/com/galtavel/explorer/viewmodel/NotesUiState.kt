/*
 * Immutable snapshot of notes screen state; every field has a default, so NotesUiState() means no
 * notes, no tag or query, editor closed, not loading.
 */
package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.NoteItem

/**
 * As a data class, a new state comes from copy(), which replaces only the named fields.
 */
data class NotesUiState(
    val notes: List<NoteItem> = emptyList(),
    val filteredNotes: List<NoteItem> = emptyList(),
    val availableTags: List<String> = emptyList(),
    val selectedTag: String? = null,
    val searchQuery: String = "",
    val editingNote: NoteItem? = null,
    val isEditorOpen: Boolean = false,
    val geminiPromptText: String? = null,
    val statusMessage: String? = null,
    val isLoading: Boolean = false
)
