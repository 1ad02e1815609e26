/*
 * Checks the model rules against fixed inputs: which files the safety filter hides or refuses to
 * delete, and how a download source is read from a path. It also covers time buckets, size labels,
 * file categories, and how inline note tags are pulled from text. Only the filter cases touch the
 * disk, using a temp folder created for each test instance.
 */
package com.galtavel.explorer.model

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelRulesTest {
    private val dir = Files.createTempDirectory("rules").toFile()

    @Test
    fun `safety filter hides system files and protects system paths`() {
        assertTrue(FileSafetyFilter.shouldHideFromListing(File(dir, ".hidden")))
        assertTrue(FileSafetyFilter.shouldHideFromListing(File(dir, "Thumbs.db")))
        assertTrue(FileSafetyFilter.shouldHideFromListing(File(dir, "app.log")))
        assertFalse(FileSafetyFilter.shouldHideFromListing(File(dir, "photo.jpg")))

        val plain = File(dir, "doc.txt").apply { writeText("x") }
        val data = File(dir, "data").apply { mkdirs() }
        val script = File(dir, "tool.sh").apply { writeText("x") }
        assertFalse(FileSafetyFilter.isProtectedFromDeletion(plain))
        assertTrue(FileSafetyFilter.isProtectedFromDeletion(data))
        assertTrue(FileSafetyFilter.isProtectedFromDeletion(script))
        // A path that does not exist counts as protected, and so do the filesystem root and a
        // system folder.
        assertTrue(FileSafetyFilter.isProtectedFromDeletion(File(dir, "missing.txt")))
        assertTrue(FileSafetyFilter.isProtectedFromDeletion(File("/")))
        assertTrue(FileSafetyFilter.isProtectedFromDeletion(File("/usr/share")))
    }

    @Test
    fun `download source comes from the path, first match wins`() {
        // This path contains both WhatsApp and Chrome, and WhatsApp is the expected result.
        assertEquals(DownloadSource.WhatsApp, DownloadSource.detectFromPath("/x/WhatsApp/Chrome/a.jpg"))
        assertEquals(DownloadSource.WeChat, DownloadSource.detectFromPath("/x/weixin/a.jpg"))
        assertEquals(DownloadSource.Browser, DownloadSource.detectFromPath("/x/Firefox/a.jpg"))
        assertEquals(DownloadSource.SystemDownload, DownloadSource.detectFromPath("/x/a.jpg"))
    }

    @Test
    fun `time buckets and size labels`() {
        val now = System.currentTimeMillis()
        // Builds a one-byte file modified agoMs before now and reads only its bucket.
        fun bucket(agoMs: Long) = FileItem("i", "a.txt", "/a.txt", 1, now - agoMs).timeBucket
        // Thresholds exercised: 29 minutes is JUST_NOW, 23 hours is TODAY, 25 hours is YESTERDAY,
        // three days is THIS_WEEK, and eight days is OLDER.
        assertEquals(TimeBucket.JUST_NOW, bucket(29 * 60_000L))
        assertEquals(TimeBucket.TODAY, bucket(23 * 3_600_000L))
        assertEquals(TimeBucket.YESTERDAY, bucket(25 * 3_600_000L))
        assertEquals(TimeBucket.THIS_WEEK, bucket(3 * 86_400_000L))
        assertEquals(TimeBucket.OLDER, bucket(8 * 86_400_000L))
        assertEquals("0 B", FileItem.formatFileSize(0))
        // 1536 / 1024 = 1.5, printed with one decimal place.
        assertEquals("1.5 KB", FileItem.formatFileSize(1536))
        assertEquals("2.0 GB", FileItem.formatFileSize(2L * 1024 * 1024 * 1024))
        // An upper-case extension still maps to its category.
        assertEquals(FileCategory.IMAGES, FileItem("i", "A.HEIC", "/A.HEIC", 1, now).category)
    }

    @Test
    fun `inline tags keep first-seen order and case`() {
        // #Work appears twice but is kept once, #work stays a separate tag, and the trailing ! is
        // not part of the tag; a lone # yields no tag.
        assertEquals(listOf("Work", "work", "été-2024"), NoteItem.extractTags("#Work and #work, #Work #été-2024!"))
        assertEquals(emptyList<String>(), NoteItem.extractTags("no tags # here"))
    }
}
