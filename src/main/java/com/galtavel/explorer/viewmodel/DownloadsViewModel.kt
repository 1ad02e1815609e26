/*
 * DownloadsViewModel keeps the whole downloads screen in one StateFlow of DownloadsUiState and
 * replaces it with modified copies. refresh sets the loading flag and launches a coroutine that
 * reads recent downloads from the repository. It then hands them to applyFilters, which computes
 * the filtered and time-grouped lists and stores everything in one write. Filter handlers reuse
 * the cached allItems instead of reading the repository again. Selection methods track file ids,
 * and file operations run in the scope's coroutines and refresh the list when they succeed.
 */
package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.TimeBucket
import com.galtavel.explorer.repository.FileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * DownloadsViewModel - Main business logic for the Downloads module.
 *
 * Handles downloads-related UI state, filtering, selection and file operations,
 * exposing the state through a StateFlow.
 */
class DownloadsViewModel(
    private val repository: FileRepository,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) {

    /**
     * This is the single mutable source of state, and every change is a copy of its current value,
     * so fields that a method does not name keep their values.
     */
    private val _uiState = MutableStateFlow(DownloadsUiState())
    val uiState: StateFlow<DownloadsUiState> = _uiState.asStateFlow()

    init {
        // Creating the view model starts a load at once, so observers see isLoading true before
        // any items arrive.
        refresh()
    }

    /**
     * Exposes the underlying file repository for navigation operations.
     */
    fun getFileRepository(): FileRepository = repository

    /**
     * Load and refresh the downloads listing.
     */
    fun refresh() {
        // The flag is set before launching because the coroutine may run later, so the UI can show
        // loading right away.
        _uiState.value = _uiState.value.copy(isLoading = true)

        scope.launch {
            try {
                val items = repository.getRecentDownloads()
                // The filters are read when the load finishes, not when it starts, so a query or
                // category changed during the load is applied to the new items.
                applyFilters(
                    all = items,
                    query = _uiState.value.searchQuery,
                    category = _uiState.value.selectedCategory,
                    source = _uiState.value.selectedSource
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure only the loading flag is cleared, and the previous items and filters
                // stay on screen.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /**
     * Update the search query and re-filter items.
     */
    fun onSearchQueryChanged(query: String) {
        // Filtering runs on the cached allItems, with no repository read.
        applyFilters(
            all = _uiState.value.allItems,
            query = query,
            category = _uiState.value.selectedCategory,
            source = _uiState.value.selectedSource
        )
    }

    /**
     * Select a file category filter.
     */
    fun onCategorySelected(category: FileCategory) {
        applyFilters(
            all = _uiState.value.allItems,
            query = _uiState.value.searchQuery,
            category = category,
            source = _uiState.value.selectedSource
        )
    }

    /**
     * Select a source filter.
     */
    fun onSourceSelected(sourceName: String?) {
        // Tapping the active source clears it, while another source replaces it. With "A"
        // selected, "A" gives null and "B" gives "B", and passing null always gives null.
        val newSource = if (_uiState.value.selectedSource == sourceName) null else sourceName
        applyFilters(
            all = _uiState.value.allItems,
            query = _uiState.value.searchQuery,
            category = _uiState.value.selectedCategory,
            source = newSource
        )
    }

    /**
     * Select a file for options menu.
     */
    fun selectFileForActions(file: FileItem?) {
        _uiState.value = _uiState.value.copy(selectedFileForActions = file)
    }

    /**
     * Open a file using an appropriate app.
     */
    fun openFile(file: FileItem) {
        repository.openFile(file.path)
    }

    /**
     * Share a file.
     */
    fun shareFile(file: FileItem) {
        repository.shareFile(file.path)
    }

    /**
     * Delete a file and refresh list.
     */
    fun deleteFile(file: FileItem) {
        scope.launch {
            val success = repository.deleteFile(file.path)
            // The list is refreshed only on success, so a failed delete changes nothing visible.
            if (success) refresh()
        }
    }

    /**
     * Rename a file.
     */
    fun renameFile(file: FileItem, newName: String) {
        scope.launch {
            val success = repository.renameFile(file.path, newName)
            if (success) refresh()
        }
    }

    /**
     * Create a folder under Downloads.
     */
    fun createFolder(name: String) {
        scope.launch {
            val success = repository.createFolder(
                repository.getDefaultDownloadPath(),
                name
            )
            if (success) refresh()
        }
    }

    // --- Batch selection support ---

    /**
     * Toggle selection mode on/off.
     */
    fun toggleSelectionMode() {
        val newMode = !_uiState.value.isSelectionMode
        // Leaving selection mode drops all selected ids, while entering it keeps any ids already
        // selected.
        _uiState.value = _uiState.value.copy(
            isSelectionMode = newMode,
            selectedFileIds = if (!newMode) emptySet() else _uiState.value.selectedFileIds
        )
    }

    /**
     * Exit selection mode and deselect all.
     */
    fun exitSelectionMode() {
        _uiState.value = _uiState.value.copy(
            isSelectionMode = false,
            selectedFileIds = emptySet()
        )
    }

    /**
     * Toggle selection of a file by its ID.
     */
    fun toggleFileSelection(fileId: String) {
        val current = _uiState.value.selectedFileIds.toMutableSet()
        if (fileId in current) {
            current.remove(fileId)
        } else {
            current.add(fileId)
        }
        // Auto-enter selection mode when first item is selected
        val shouldEnableMode = current.isNotEmpty() || _uiState.value.isSelectionMode
        _uiState.value = _uiState.value.copy(
            isSelectionMode = shouldEnableMode,
            selectedFileIds = current
        )
    }

    /**
     * Select all currently visible (filtered) files.
     */
    fun selectAll() {
        // Only visible items are taken, and the previous set is replaced, so a selected item
        // hidden by filters ends up deselected.
        val allIds = _uiState.value.filteredItems.map { it.id }.toSet()
        _uiState.value = _uiState.value.copy(
            isSelectionMode = true,
            selectedFileIds = allIds
        )
    }

    /**
     * Deselect all files.
     */
    fun deselectAll() {
        _uiState.value = _uiState.value.copy(selectedFileIds = emptySet())
    }

    /**
     * Delete all selected files, skipping protected ones.
     */
    fun deleteSelectedFiles(onComplete: ((deleted: Int, skippedProtected: Int) -> Unit)? = null) {
        // The ids are captured before launching, so changes to the selection while the batch runs
        // do not alter it.
        val selectedIds = _uiState.value.selectedFileIds
        if (selectedIds.isEmpty()) return

        scope.launch {
            // Ids with no matching item in allItems are silently ignored.
            val filesToDelete = _uiState.value.allItems.filter { it.id in selectedIds }
            var deletedCount = 0
            var skippedCount = 0

            for (file in filesToDelete) {
                // Protected files count as skipped, and failed deletes count as neither. With 5
                // files, 1 protected and 1 failing, the callback gets (3, 1).
                if (file.isProtected) {
                    skippedCount++
                    continue
                }
                val success = repository.deleteFile(file.path)
                if (success) deletedCount++
            }

            // refresh only launches a new coroutine, so onComplete can run before the reloaded
            // list reaches the state.
            exitSelectionMode()
            refresh()
            onComplete?.invoke(deletedCount, skippedCount)
        }
    }

    /**
     * Share all selected files.
     */
    fun shareSelectedFiles() {
        // This runs synchronously on the caller, with no coroutine, and does nothing when no
        // selected id matches an item.
        val selectedFiles = _uiState.value.allItems.filter { it.id in _uiState.value.selectedFileIds }
        if (selectedFiles.isNotEmpty()) {
            repository.shareMultipleFiles(selectedFiles.map { it.path })
        }
    }

    /**
     * Move selected files to a directory.
     */
    fun moveSelectedFiles(targetDirectoryPath: String, onComplete: ((moved: Int) -> Unit)? = null) {
        val selectedFiles = _uiState.value.allItems.filter { it.id in _uiState.value.selectedFileIds }
        if (selectedFiles.isEmpty()) return

        scope.launch {
            // The moved count comes from the repository, and the selection is cleared and the list
            // reloaded whatever that count is.
            val movedCount = repository.moveMultipleFiles(selectedFiles.map { it.path }, targetDirectoryPath)
            exitSelectionMode()
            refresh()
            onComplete?.invoke(movedCount)
        }
    }

    /**
     * Get the root storage directories.
     */
    fun getDestinationDirectories(): List<FileItem> = repository.getRootDirectories()

    /**
     * Re-apply filters client-side without re-reading disk.
     */
    private fun applyFilters(all: List<FileItem>, query: String, category: FileCategory, source: String?) {
        val filtered = all.filter { item ->
            val matchesQuery = query.isBlank() || item.name.contains(query, ignoreCase = true)
            val matchesCategory = category == FileCategory.ALL || item.category == category
            // The source is matched by its display name, ignoring case.
            val matchesSource = source == null || item.source.displayName.equals(source, ignoreCase = true)
            matchesQuery && matchesCategory && matchesSource
        }

        // Groups are ordered by the declaration order of TimeBucket, and buckets with no items are
        // absent instead of empty.
        val grouped = filtered.groupBy { it.timeBucket }.toSortedMap(compareBy<TimeBucket> { it.ordinal })

        // All derived fields are written in one assignment so observers never see the lists out of
        // step. Every call also clears isLoading, including filter changes made while a load is
        // still running.
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            searchQuery = query,
            selectedCategory = category,
            selectedSource = source,
            allItems = all,
            filteredItems = filtered,
            groupedByTime = grouped
        )
    }
}
