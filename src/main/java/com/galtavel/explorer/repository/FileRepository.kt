/*
 * Declares the storage operations the explorer relies on: listing recent downloads, folder
 * contents and search results, opening and sharing files, and moving, deleting, renaming and
 * creating entries.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem

interface FileRepository {

    suspend fun getRecentDownloads(): List<FileItem>

    suspend fun getDirectoryContents(path: String): List<FileItem>

    /**
     * Category defaults to null, so callers can search by query alone.
     */
    suspend fun searchFiles(query: String, category: FileCategory? = null): List<FileItem>

    fun openFile(path: String)
    fun shareFile(path: String)
    fun shareMultipleFiles(paths: List<String>)
    suspend fun moveMultipleFiles(sourcePaths: List<String>, destinationDirectoryPath: String): Int
    suspend fun deleteFile(path: String): Boolean
    suspend fun renameFile(path: String, newName: String): Boolean
    suspend fun createFolder(parentPath: String, name: String): Boolean
    fun getDefaultDownloadPath(): String
    fun getRootDirectories(): List<FileItem>
}
