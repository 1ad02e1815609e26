/*
 * Holds the notes screen state in one StateFlow and changes it only through copy updates. Loading
 * fetches notes from the repository, derives the tag list and refilters with the current query and
 * tag. Query and tag changes refilter the cached notes without calling the repository. Save,
 * delete and pin launch a repository write on the scope and then reload. The editor, the Gemini
 * prompt text and the status message are separate state fields, each cleared by its own call.
 */
package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.NoteItem
import com.galtavel.explorer.repository.NotesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotesViewModel(
    private val repository: NotesRepository,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {
    private val _uiState = MutableStateFlow(NotesUiState())
    val uiState: StateFlow<NotesUiState> = _uiState.asStateFlow()

    init {
        // Loading starts at construction, so the scope begins repository work as soon as the
        // object exists.
        loadNotes()
    }

    fun loadNotes() {
        scope.launch {
            _uiState.update { it.copy(isLoading = true) }
            val rawNotes = repository.getNotes()
            // Tags are collected from every note, deduplicated and sorted; notes tagged [b, a] and
            // [a] give [a, b].
            val tags = rawNotes.flatMap { it.tags }.distinct().sorted()

            _uiState.update {
                // The filter reads the query and tag inside the update, so a query set while
                // loading was in progress still applies to the fresh notes.
                val filtered = applyFilter(rawNotes, it.searchQuery, it.selectedTag)
                it.copy(
                    notes = rawNotes,
                    filteredNotes = filtered,
                    availableTags = tags,
                    isLoading = false
                )
            }
        }
    }

    fun setSearchQuery(query: String) {
        _uiState.update {
            val filtered = applyFilter(it.notes, query, it.selectedTag)
            it.copy(
                searchQuery = query,
                filteredNotes = filtered
            )
        }
    }

    fun selectTag(tag: String?) {
        _uiState.update {
            // Selecting the already selected tag clears the tag filter
            val newTag = if (it.selectedTag == tag) null else tag
            val filtered = applyFilter(it.notes, it.searchQuery, newTag)
            it.copy(
                selectedTag = newTag,
                filteredNotes = filtered
            )
        }
    }

    fun openNewNote() {
        _uiState.update {
            // A new note has an empty id and starts with the active tag filter, so it matches that
            // tag once saved.
            it.copy(
                editingNote = NoteItem(
                    id = "",
                    title = "",
                    content = "",
                    tags = if (it.selectedTag != null) listOf(it.selectedTag) else emptyList(),
                    colorHex = "#25282A"
                ),
                isEditorOpen = true
            )
        }
    }

    fun openEditNote(note: NoteItem) {
        _uiState.update {
            it.copy(
                editingNote = note,
                isEditorOpen = true
            )
        }
    }

    fun closeEditor() {
        _uiState.update {
            it.copy(isEditorOpen = false, editingNote = null)
        }
    }

    fun saveNote(title: String, content: String, tags: List<String>, colorHex: String, isPinned: Boolean) {
        // Saving does nothing unless a note is open in the editor, and a note whose title and
        // content are both blank is dropped without a write.
        val currentEditing = _uiState.value.editingNote ?: return
        if (title.isBlank() && content.isBlank()) {
            closeEditor()
            return
        }

        scope.launch {
            // Title and content are trimmed and tags deduplicated, so [x, x, y] is stored as [x,
            // y].
            val noteToSave = currentEditing.copy(
                title = title.trim(),
                content = content.trim(),
                tags = tags.distinct(),
                colorHex = colorHex,
                isPinned = isPinned
            )
            repository.saveNote(noteToSave)
            // The editor closes only after the write returns, and the reload then rebuilds the
            // lists from the repository.
            closeEditor()
            loadNotes()
        }
    }

    fun deleteNote(note: NoteItem) {
        scope.launch {
            repository.deleteNote(note)
            loadNotes()
        }
    }

    fun togglePin(note: NoteItem) {
        scope.launch {
            val updated = note.copy(isPinned = !note.isPinned)
            repository.saveNote(updated)
            loadNotes()
        }
    }

    fun generateGeminiPrompt(notesToInclude: List<NoteItem>? = null, topic: String? = null) {
        // Without explicit notes the prompt uses the currently filtered list, and without a topic
        // it uses the selected tag, which may be null.
        val targets = notesToInclude ?: _uiState.value.filteredNotes
        if (targets.isEmpty()) {
            _uiState.update { it.copy(statusMessage = "No notes available to compile for Gemini.") }
            return
        }

        val prompt = repository.formatGeminiPrompt(targets, topic ?: _uiState.value.selectedTag)
        _uiState.update {
            it.copy(geminiPromptText = prompt)
        }
    }

    fun dismissGeminiPrompt() {
        _uiState.update { it.copy(geminiPromptText = null) }
    }

    fun clearStatusMessage() {
        _uiState.update { it.copy(statusMessage = null) }
    }

    /**
     * A note passes when the query is blank or appears case-insensitively in its title, content or
     * any tag, and, if a tag is given, its tags contain that exact tag; query "ide" matches tag
     * "Ideas".
     */
    private fun applyFilter(notes: List<NoteItem>, query: String, tag: String?): List<NoteItem> {
        return notes.filter { note ->
            val matchesQuery = if (query.isBlank()) {
                true
            } else {
                note.title.contains(query, ignoreCase = true) ||
                note.content.contains(query, ignoreCase = true) ||
                note.tags.any { it.contains(query, ignoreCase = true) }
            }
            val matchesTag = if (tag == null) {
                true
            } else {
                note.tags.contains(tag)
            }
            matchesQuery && matchesTag
        }
    }
}
