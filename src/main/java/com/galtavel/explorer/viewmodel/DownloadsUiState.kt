package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.TimeBucket

/**
 * Combined UI state for the Downloads screen
 */
data class DownloadsUiState(
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val selectedCategory: FileCategory = FileCategory.ALL,
    val selectedSource: String? = null,
    val allItems: List<FileItem> = emptyList(),
    val filteredItems: List<FileItem> = emptyList(),
    val groupedByTime: Map<TimeBucket, List<FileItem>> = emptyMap(),
    val selectedFileForActions: FileItem? = null,
    val isSelectionMode: Boolean = false,
    val selectedFileIds: Set<String> = emptySet()
)
