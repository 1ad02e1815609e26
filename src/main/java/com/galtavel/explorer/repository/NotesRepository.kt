/*
 * Keeps notes as .md or .txt files in an "OmniNotes" folder under the download path from
 * fileRepository. Each file holds an optional header of "key: value" lines between "---" markers,
 * followed by the body. saveNote writes this format through serializeNote, and getNotes reads it
 * back through parseNoteFile. A note's id is its file name, so saving a note that already has an
 * id overwrites the same file. formatGeminiPrompt touches no files and turns a list of notes into
 * one Markdown prompt.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.NoteItem
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotesRepository(private val fileRepository: FileRepository) {

    /**
     * Every file method calls this first, so the folder is created on demand; the result of mkdirs
     * is ignored.
     */
    fun getNotesDirectory(): File {
        val baseDir = fileRepository.getDefaultDownloadPath()
        val notesDir = File(baseDir, "OmniNotes")
        if (!notesDir.exists()) {
            notesDir.mkdirs()
        }
        return notesDir
    }

    suspend fun getNotes(): List<NoteItem> = withContext(Dispatchers.IO) {
        val dir = getNotesDirectory()
        // A null from listFiles gives an empty list instead of an error.
        val files = dir.listFiles { f -> f.isFile && (f.extension.equals("md", ignoreCase = true) || f.extension.equals("txt", ignoreCase = true)) } ?: return@withContext emptyList()
        // Files that fail to parse are dropped. Pinned notes come first, and within each group
        // newer lastModified values come first.
        files.mapNotNull { parseNoteFile(it) }
            .sortedWith(compareByDescending<NoteItem> { it.isPinned }.thenByDescending { it.lastModified })
    }

    suspend fun saveNote(note: NoteItem): NoteItem = withContext(Dispatchers.IO) {
        val dir = getNotesDirectory()
        
        // Use old file name if editing, otherwise generate new safe filename
        val fileName = if (note.id.isNotBlank() && (note.id.endsWith(".md", ignoreCase = true) || note.id.endsWith(".txt", ignoreCase = true))) {
            note.id
        } else {
            // Runs of anything but letters, digits, "_" or "-" become one "_". For example,
            // "Grandpa's farm, 1962" becomes "Grandpa_s_farm_1962", giving
            // "note_Grandpa_s_farm_1962_<millis>.md".
            val safeTitle = note.title.trim().take(30).replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").trim('_')
            if (safeTitle.isNotBlank()) {
                "note_${safeTitle}_${System.currentTimeMillis()}.md"
            } else {
                "note_${System.currentTimeMillis()}.md"
            }
        }
        
        val file = File(dir, fileName)
        // The returned copy carries the file name, write time and absolute path, so a later save
        // or delete of it targets this same file.
        val updatedNote = note.copy(
            id = fileName,
            lastModified = System.currentTimeMillis(),
            filePath = file.absolutePath
        )
        val serialized = serializeNote(updatedNote)
        file.writeText(serialized)
        updatedNote
    }

    suspend fun deleteNote(note: NoteItem): Boolean = withContext(Dispatchers.IO) {
        // The stored absolute path wins; the id is the fallback. Returns false when there is no
        // file to delete.
        val file = if (note.filePath.isNotBlank()) File(note.filePath) else File(getNotesDirectory(), note.id)
        if (file.exists()) {
            file.delete()
        } else {
            false
        }
    }

    /**
     * The tag list is joined with ", ", which matches the comma split in parseNoteFile.
     */
    private fun serializeNote(note: NoteItem): String {
        val tagsStr = note.tags.joinToString(", ")
        return """---
title: ${note.title}
tags: $tagsStr
color: ${note.colorHex}
pinned: ${note.isPinned}
updated: ${note.lastModified}
---

${note.content}
""".trimIndent()
    }

    private fun parseNoteFile(file: File): NoteItem? {
        return try {
            val text = file.readText()
            // Without a header title, "note_abc_123.md" is titled "abc_123".
            var title = file.nameWithoutExtension.removePrefix("note_")
            var tags = mutableListOf<String>()
            var color = "#25282A"
            var isPinned = false
            var updated = file.lastModified()
            var body = text

            // The header ends at the next "---" after the opening three characters. Without that
            // marker, the whole text becomes the body.
            if (text.startsWith("---")) {
                val secondDashIdx = text.indexOf("---", 3)
                if (secondDashIdx != -1) {
                    val header = text.substring(3, secondDashIdx)
                    // Line breaks just after the closing marker are stripped, so the body starts
                    // at its first real line.
                    body = text.substring(secondDashIdx + 3).trimStart('\r', '\n')
                    
                    header.lines().forEach { line ->
                        val parts = line.split(":", limit = 2)
                        if (parts.size == 2) {
                            val key = parts[0].trim().lowercase()
                            val value = parts[1].trim()
                            when (key) {
                                "title" -> if (value.isNotBlank()) title = value
                                "tags" -> if (value.isNotBlank()) {
                                    // "#family, , trip" gives the tags family and trip; blanks and
                                    // a leading "#" are dropped.
                                    tags.addAll(value.split(",").map { it.trim().removePrefix("#") }.filter { it.isNotBlank() })
                                }
                                "color" -> if (value.isNotBlank()) color = value
                                "pinned" -> isPinned = value.toBooleanStrictOrNull() ?: false
                                "updated" -> value.toLongOrNull()?.let { updated = it }
                            }
                        }
                    }
                }
            }
            
            // Tags found in the body are added after the header tags, skipping any already
            // present.
            val inlineTags = NoteItem.extractTags(body)
            for (t in inlineTags) {
                if (!tags.contains(t)) {
                    tags.add(t)
                }
            }

            NoteItem(
                id = file.name,
                title = title,
                content = body.trim(),
                tags = tags.distinct(),
                colorHex = color,
                isPinned = isPinned,
                lastModified = updated,
                filePath = file.absolutePath
            )
        } catch (e: Exception) {
            // Any read or parse error skips this one file rather than failing the whole listing.
            e.printStackTrace()
            null
        }
    }

    fun formatGeminiPrompt(notes: List<NoteItem>, topic: String? = null): String {
        val sb = StringBuilder()
        sb.appendLine("# 📖 Family Biography & Oral History Notes")
        if (!topic.isNullOrBlank()) {
            sb.appendLine("## Focus Theme / Chapter: $topic")
        }
        
        // If formatting the date fails, the "Compiled on" line is left out.
        val dateStr = try {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            formatter.format(Date())
        } catch (e: Exception) {
            ""
        }
        if (dateStr.isNotBlank()) {
            sb.appendLine("Compiled on: $dateStr")
        }
        sb.appendLine("Total Memories / Highlights: ${notes.size}")
        sb.appendLine()
        sb.appendLine("---")
        sb.appendLine("## 🤖 Instructions for Gemini:")
        sb.appendLine("You are an empathetic, insightful biographical author and oral historian. Below are authentic raw interview notes, memories, and personal anecdotes collected about my parents. Please weave them into an engaging, cohesive, and deeply respectful biography chapter. Preserve their authentic voice, emotional warmth, chronological progression, and cultural/historical context intact.")
        sb.appendLine("---")
        sb.appendLine()
        
        notes.forEachIndexed { index, note ->
            sb.appendLine("### Memory #${index + 1}: ${note.title.ifBlank { "Untitled Memory" }}")
            if (note.tags.isNotEmpty()) {
                sb.appendLine("**Tags / Context:** ${note.tags.joinToString(", ") { "#$it" }}")
            }
            sb.appendLine()
            sb.appendLine(note.content)
            sb.appendLine()
            sb.appendLine("------------------------------------------------------------");
            sb.appendLine()
        }
        
        // Trailing line breaks after the last separator are removed.
        return sb.toString().trimEnd()
    }
}
