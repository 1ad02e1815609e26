/*
 * Serves a desktop file browser from the local disk through java.io.File, java.nio.file walking
 * and java.awt.Desktop. Listing roots, opening and revealing files run on the caller's thread.
 * Listing folders, searching, moving, deleting, renaming and creating folders switch to
 * Dispatchers.IO. Every entry is built by the private toFileItem extension, which adds a detected
 * download source, a protection flag and a category. searchFiles reuses getRecentDownloads, so
 * search covers only the last 30 days of Downloads, and most failures become an empty list, false
 * or a lower count instead of an exception.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.DownloadSource
import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.FileSafetyFilter

import java.awt.Desktop
import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DesktopFileRepository : FileRepository {
    
    /**
     * When the property is null the home falls back to "/Users". The Downloads folder below it
     * feeds the default path, the pinned roots and the recent-downloads walk.
     */
    private val userHome = System.getProperty("user.home") ?: "/Users"
    private val downloadsDir = File(userHome, "Downloads")
    
    override fun getDefaultDownloadPath(): String {
        return downloadsDir.absolutePath
    }
    
    /**
     * Pinned folders come first in a fixed order (Downloads, Documents, Desktop), each only if it
     * exists. Every filesystem root follows them.
     */
    override fun getRootDirectories(): List<FileItem> {
        val roots = mutableListOf<FileItem>()
        
        // 1. Pinned Directories
        if (downloadsDir.exists()) {
            roots.add(downloadsDir.toFileItem("Downloads"))
        }
        val documentsDir = File(userHome, "Documents")
        if (documentsDir.exists()) {
            roots.add(documentsDir.toFileItem("Documents"))
        }
        val desktopDir = File(userHome, "Desktop")
        if (desktopDir.exists()) {
            roots.add(desktopDir.toFileItem("Desktop"))
        }
        
        // 2. System Drives / Volumes
        File.listRoots()?.forEach { root ->
            val label = if (root.path.length <= 3) "Drive (${root.path.trimEnd('\\', '/').ifEmpty { root.path }})" else root.name
            // A root path of three characters or fewer gets a drive label: "C:\" becomes "Drive
            // (C:)". For "/", trimming leaves an empty string, so the raw path is used and the
            // label is "Drive (/)". Longer root paths use File.name.
            roots.add(root.toFileItem(label))
        }
        
        return roots
    }
    
    override suspend fun getRecentDownloads(): List<FileItem> {
        return withContext(Dispatchers.IO) {
            if (!downloadsDir.exists()) return@withContext emptyList()
            
            val files = mutableListOf<FileItem>()
            try {
                // 30 days in milliseconds is 2,592,000,000. That is above Int.MAX_VALUE, so the
                // 30L keeps the product in Long.
                val cutoff = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
                // A depth of 3 visits Downloads itself and up to three levels below it. The use
                // block closes the stream so directory handles are released.
                Files.walk(downloadsDir.toPath(), 3).use { stream ->
                    stream
                        .forEach { path ->
                            val file = path.toFile()
                            // Only folders whose parent is Downloads count. Downloads itself (its
                            // parent is the home folder) and deeper folders are dropped, while
                            // files at any walked depth stay.
                            val isDirectSubfolder = file.isDirectory && file.parentFile?.absolutePath == downloadsDir.absolutePath
                            val isFileOrFolder = file.isFile || (file.isDirectory && isDirectSubfolder)
                            // Entries hidden by FileSafetyFilter and entries modified before the
                            // cutoff are skipped.
                            if (isFileOrFolder && !FileSafetyFilter.shouldHideFromListing(file) && file.lastModified() >= cutoff) {
                                files.add(file.toFileItem())
                            }
                        }
                }
            } catch (e: Exception) {
                // If the walk fails partway, the entries collected so far are still returned,
                // sorted.
                e.printStackTrace()
            }
            
            files.sortedByDescending { it.lastModified }
        }
    }
    
    override suspend fun getDirectoryContents(path: String): List<FileItem> {
        return withContext(Dispatchers.IO) {
            val dir = File(path)
            if (dir.exists() && dir.isDirectory) {
                // Directories starting with a dot and node_modules (in any letter case) are
                // skipped, while files are screened only by FileSafetyFilter. If listFiles returns
                // null, the result is an empty list. Sorting puts directories before files,
                // because true ranks above false when descending, and then newest first within
                // each group.
                dir.listFiles { file ->
                    if (file.isDirectory) {
                        !file.name.startsWith(".") && file.name.lowercase() != "node_modules"
                    } else {
                        !FileSafetyFilter.shouldHideFromListing(file)
                    }
                }?.map { it.toFileItem() }?.sortedWith(compareByDescending<FileItem> { it.isDirectory }.thenByDescending { it.lastModified }) ?: emptyList()
            } else {
                emptyList()
            }
        }
    }
    
    override suspend fun searchFiles(query: String, category: FileCategory?): List<FileItem> {
        return withContext(Dispatchers.IO) {
            // Search draws only on getRecentDownloads, so anything outside Downloads or older than
            // 30 days is never found.
            val allDownloads = getRecentDownloads()
            allDownloads.filter { fileItem ->
                val matchesQuery = query.isBlank() || fileItem.name.contains(query, ignoreCase = true)
                // A blank query matches every name, and a null or ALL category turns the category
                // test off.
                val matchesCategory = category == null || category == FileCategory.ALL || fileItem.category == category
                matchesQuery && matchesCategory
            }
        }
    }
    
    override fun openFile(path: String) {
        try {
            val file = File(path)
            if (file.exists() && Desktop.isDesktopSupported()) {
                // Nothing happens, and nothing is reported, when the file is missing or Desktop is
                // unsupported.
                Desktop.getDesktop().open(file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Reveals the file in the system file manager rather than sending it anywhere. macOS selects
     * it with "open -R", Windows with explorer's /select, and other systems open the parent
     * folder.
     */
    override fun shareFile(path: String) {
        try {
            val file = File(path)
            if (!file.exists()) return
            
            val os = System.getProperty("os.name").lowercase()
            if (os.contains("mac")) {
                Runtime.getRuntime().exec(arrayOf("open", "-R", file.absolutePath))
            } else if (os.contains("win")) {
                // "/select," and the path are separate array elements, so the path is handed over
                // as its own argument.
                Runtime.getRuntime().exec(arrayOf("explorer.exe", "/select,", file.absolutePath))
            } else {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(file.parentFile ?: file)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    override fun shareMultipleFiles(paths: List<String>) {
        try {
            val os = System.getProperty("os.name").lowercase()
            if (os.contains("mac")) {
                val validPaths = paths.filter { File(it).exists() }
                if (validPaths.isNotEmpty()) {
                    // On macOS every existing path goes into one command. On Windows only the
                    // first existing path is selected, and on other systems nothing happens.
                    val command = arrayOf("open", "-R") + validPaths.toTypedArray()
                    Runtime.getRuntime().exec(command)
                }
            } else if (os.contains("win")) {
                val firstPath = paths.firstOrNull { File(it).exists() }
                if (firstPath != null) {
                    Runtime.getRuntime().exec(arrayOf("explorer.exe", "/select,", firstPath))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    override suspend fun moveMultipleFiles(sourcePaths: List<String>, destinationDirectoryPath: String): Int {
        return withContext(Dispatchers.IO) {
            val destDir = File(destinationDirectoryPath)
            if (!destDir.exists()) {
                // The mkdirs result is ignored. If the folder can't be made, each move below fails
                // and is simply not counted.
                destDir.mkdirs()
            }
            var movedCount = 0
            sourcePaths.forEach { sourcePath ->
                try {
                    val srcFile = File(sourcePath)
                    // Missing and protected sources are skipped without being counted.
                    if (srcFile.exists() && !FileSafetyFilter.isProtectedFromDeletion(srcFile)) {
                        var targetFile = File(destDir, srcFile.name)
                        // Handle collisions by appending timestamp if file name already exists
                        if (targetFile.exists()) {
                            val baseName = srcFile.nameWithoutExtension
                            val ext = srcFile.extension
                            val extensionSuffix = if (ext.isNotEmpty()) ".$ext" else ""
                            // A clash such as report.pdf becomes report_<millis>.pdf, and a name
                            // with no extension gets no trailing dot. The new name is not checked
                            // for a second clash.
                            targetFile = File(destDir, "${baseName}_${System.currentTimeMillis()}${extensionSuffix}")
                        }
                        // renameTo can fail, for example across volumes. In that case the file or
                        // folder is copied with its contents and then the source is deleted; it
                        // counts as moved only once the source is gone.
                        if (srcFile.renameTo(targetFile)) {
                            movedCount++
                        } else {
                            // Fallback copy + delete
                            srcFile.copyRecursively(targetFile, overwrite = true)
                            // An exception from the copy skips the delete and is caught below, so
                            // that source is not counted.
                            if (srcFile.deleteRecursively()) movedCount++
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Returns how many sources were moved, which may be fewer than sourcePaths.size.
            movedCount
        }
    }
    
    override suspend fun deleteFile(path: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(path)
                // The protection check comes before any deletion. A recursive delete can remove
                // part of a folder and still return false.
                when {
                    !file.exists() -> false
                    FileSafetyFilter.isProtectedFromDeletion(file) -> false
                    file.isDirectory -> file.deleteRecursively()
                    else -> file.delete()
                }
            } catch (_: Exception) {
                false
            }
        }
    }
    
    override suspend fun renameFile(path: String, newName: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(path)
                if (!file.exists()) return@withContext false
                // A bare relative name like "a.txt" has no parent, so the rename is refused.
                val parent = file.parentFile ?: return@withContext false
                val newFile = File(parent, newName)
                // An existing target is never overwritten. The result of renameTo is returned as
                // is.
                if (newFile.exists()) return@withContext false
                file.renameTo(newFile)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
    
    override suspend fun createFolder(parentPath: String, name: String): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                val newFolder = File(parentPath, name)
                // Returns false if anything already exists at that path. Otherwise mkdirs also
                // creates missing parent folders.
                if (!newFolder.exists()) newFolder.mkdirs() else false
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }
    
    /**
     * The label is customName if given, otherwise File.name, otherwise the path (roots such as "/"
     * have an empty name). Directories get size 0 and the OTHER category.
     */
    private fun File.toFileItem(customName: String? = null): FileItem {
        val detectedSource = DownloadSource.detectFromPath(absolutePath)
        val isProtected = FileSafetyFilter.isProtectedFromDeletion(this)
        return FileItem(
            name = customName ?: name.takeIf { it.isNotEmpty() } ?: path,
            path = absolutePath,
            id = absolutePath,
            size = if (isDirectory) 0L else length(),
            lastModified = lastModified(),
            isDirectory = isDirectory,
            isProtected = isProtected,
            source = detectedSource,
            category = if (isDirectory) FileCategory.OTHER else FileCategory.fromExtension(extension)
        )
    }
}
