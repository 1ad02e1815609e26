package com.galtavel.explorer.ui.screens

import androidx.compose.runtime.MutableState

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.repository.FileRepository
import com.galtavel.explorer.viewmodel.DownloadsViewModel

import kotlinx.coroutines.CoroutineScope

// Opens the given folder item in the browser
internal fun loadDir(
        file: FileItem,
        downloadsViewModel: DownloadsViewModel,
        scope: CoroutineScope,
        isHomeMode: MutableState<Boolean>,
        isStorageRootsMode: MutableState<Boolean>,
        isFolderLoading: MutableState<Boolean>,
        fileRepository: FileRepository,
        currentPath: MutableState<String>,
        folderSearchQuery: MutableState<String>,
        selectedFolderItemIds: MutableState<Set<String>>,
        isFolderSelectionMode: MutableState<Boolean>,
        folderItems: MutableState<List<FileItem>>
      ) = loadDir(
        downloadsViewModel, scope, isHomeMode, isStorageRootsMode, isFolderLoading, fileRepository,
        currentPath, folderSearchQuery, selectedFolderItemIds, isFolderSelectionMode, folderItems, file.path
      )
