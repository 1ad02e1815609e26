/*
 * Runs the file, notes and quick-jump repositories against a real temp home folder, checking both
 * what they return and what they leave on disk. Each test instance points user.home at a fresh
 * folder containing Downloads before the repository is created, so the order of the property
 * initializers matters. Suspend calls run inside runBlocking.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.DownloadSource
import com.galtavel.explorer.model.NoteItem
import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.useTempHome
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RepositoryJobsTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own home
     * folder.
     */
    private val home = useTempHome()
    private val downloads = File(home, "Downloads")
    /**
     * Created only after useTempHome has set user.home.
     */
    private val files = createPlatformFileRepository()

    @Test
    fun `recent downloads keep 30 days and three levels, hidden files out`() = runBlocking {
        File(downloads, "WhatsApp/Media/a").mkdirs()
        File(downloads, "WhatsApp/Media/photo.jpg").writeText("x")
        // deep.jpg sits four levels below Downloads and is expected to be excluded, while
        // photo.jpg, three levels down, is kept.
        File(downloads, "WhatsApp/Media/a/deep.jpg").writeText("x")
        File(downloads, "report.pdf").writeText("x")
        // Forty days old, which is past the 30-day window.
        File(downloads, "old.pdf").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 40L * 86_400_000) }
        File(downloads, "setup.exe").writeText("x")

        val recent = files.getRecentDownloads().map { it.name }
        assertTrue("photo.jpg" in recent && "report.pdf" in recent && "WhatsApp" in recent)
        assertFalse("deep.jpg" in recent || "old.pdf" in recent || "setup.exe" in recent)
        assertEquals(DownloadSource.WhatsApp, files.getRecentDownloads().first { it.name == "photo.jpg" }.source)
        // Search ignores case: REPORT finds report.pdf and nothing else.
        assertEquals(listOf("report.pdf"), files.searchFiles("REPORT").map { it.name })
    }

    @Test
    fun `folder actions list, rename, create, move and refuse protected deletes`() = runBlocking {
        val work = File(downloads, "work").apply { mkdirs() }
        File(work, "a.txt").writeText("a")
        File(work, "b.txt").writeText("b")
        File(work, "run.sh").writeText("#!")

        assertEquals(listOf("a.txt", "b.txt"), files.getDirectoryContents(work.path).map { it.name }.sorted())
        assertTrue(files.renameFile(File(work, "a.txt").path, "c.txt"))
        // Renaming onto a name that already exists fails.
        assertFalse(files.renameFile(File(work, "c.txt").path, "b.txt"))
        assertTrue(files.createFolder(work.path, "dest"))
        // Creating the same folder a second time fails.
        assertFalse(files.createFolder(work.path, "dest"))
        // Only c.txt is moved. run.sh stays where it is, as the count of 1 and the later exists
        // check show.
        assertEquals(1, files.moveMultipleFiles(listOf(File(work, "c.txt").path, File(work, "run.sh").path), File(work, "dest").path))
        assertTrue(File(work, "dest/c.txt").exists())
        // Deleting the shell script is refused, and the file remains.
        assertFalse(files.deleteFile(File(work, "run.sh").path))
        assertTrue(File(work, "run.sh").exists())
        // A folder that still holds a file is deleted as a whole.
        assertTrue(files.deleteFile(File(work, "dest").path))
        assertFalse(File(work, "dest").exists())
        // /dev/shm is another volume, so renameTo fails there and the copy fallback moves the folder.
        val album = File(work, "album").apply { mkdirs() }
        File(album, "pic.jpg").writeText("p")
        val otherVolume = Files.createTempDirectory(Path.of("/dev/shm"), "dest").toFile()
        assertEquals(1, files.moveMultipleFiles(listOf(album.path), otherVolume.path))
        assertEquals("p", File(otherVolume, "album/pic.jpg").readText())
        assertFalse(album.exists())
        otherVolume.deleteRecursively()
        // One of the root directories is named Downloads.
        assertEquals(listOf("Downloads"), files.getRootDirectories().map { it.name }.filter { it == "Downloads" })
    }

    @Test
    fun `notes are written as markdown with front matter, read back pinned first, deleted`() = runBlocking {
        val notes = NotesRepository(files)
        // Saved with an empty id; the returned note carries the path of the written file. The tag
        // list holds family, and the body holds an inline #summer.
        val first = notes.saveNote(NoteItem("", "Trip: Day 1", "Sea #summer", listOf("family"), "#1E3A2B", isPinned = false))
        Thread.sleep(5)
        notes.saveNote(NoteItem("", "Pinned", "top", isPinned = true))
        val file = File(first.filePath)
        assertEquals(File(downloads, "OmniNotes"), file.parentFile)
        assertTrue(file.name.endsWith(".md"))
        // The front matter opens the file in the order title, tags, color, pinned.
        assertTrue(file.readText().startsWith("---\ntitle: Trip: Day 1\ntags: family\ncolor: #1E3A2B\npinned: false"))

        val read = notes.getNotes()
        // The pinned note comes first even though it was saved second.
        assertEquals(listOf("Pinned", "Trip: Day 1"), read.map { it.title })
        // The front-matter tag family comes before summer, which is taken from the body.
        assertEquals(listOf("family", "summer"), read[1].tags)
        assertEquals("#1E3A2B", read[1].colorHex)

        assertTrue(notes.deleteNote(read[1]))
        assertEquals(listOf("Pinned"), notes.getNotes().map { it.title })
        File(downloads, "OmniNotes/old.txt").writeText("plain text")
        // A plain .txt file without front matter is read with its file name as id and its name
        // without the extension as title, and it can be saved back.
        notes.saveNote(notes.getNotes().single { it.id == "old.txt" }.copy(content = "edited"))
        assertEquals(listOf("edited"), notes.getNotes().filter { it.title == "old" }.map { it.content })
        val prompt = notes.formatGeminiPrompt(read, "summer")
        // Memory numbers follow the list passed in, so Trip: Day 1, second in read, is #2.
        assertTrue(prompt.contains("## Focus Theme / Chapter: summer") && prompt.contains("### Memory #2: Trip: Day 1"))
    }

    @Test
    fun `quick jump writes the default links file and merges files with links`() = runBlocking {
        File(downloads, "notes.pdf").writeText("x")
        val quickJump = createPlatformQuickJumpRepository(files)
        // The first refresh writes quickjump.links with default links, GitHub among them.
        quickJump.refresh()
        assertTrue(File(downloads, "quickjump.links").readText().contains("https://github.com | GitHub"))
        val items = quickJump.items.value
        assertTrue(items.any { it is QuickJumpItem.File && it.title == "notes.pdf" })
        assertTrue(items.any { it is QuickJumpItem.Url && it.title == "GitHub" && it.url == "https://github.com" })

        var opened: String? = null
        // openItem hands the file item to the callback, which records its name.
        quickJump.openItem(items.first { it is QuickJumpItem.File }) { opened = it.name }
        assertEquals("notes.pdf", opened)

        // A links file holding only a comment is left exactly as written on the next refresh and
        // is not replaced with the defaults.
        File(downloads, "quickjump.links").writeText("# my links, none yet\n")
        quickJump.refresh()
        assertEquals("# my links, none yet\n", File(downloads, "quickjump.links").readText())
    }

    @Test
    fun `links files in every written form are read`() = runBlocking {
        // Mixes several written forms: a comment, a Markdown link, title | url, url | with no
        // title, title, url, a bare domain, and a URL inside prose.
        File(downloads, "links.txt").writeText(
            """
            # comment
            [Docs](https://docs.example.com/start)
            Mail | https://mail.example.org
            https://news.ycombinator.com | 
            Board, https://board.example.net
            kotlinlang.org
            see https://blog.example.io today
            """.trimIndent()
        )
        File(downloads, "shortcut.url").writeText("[InternetShortcut]\nURL=https://short.example.com")
        File(downloads, "site.webloc").apply {
            writeText(
                """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                	<key>URL</key>
                	<string>https://webloc.example.com/page</string>
                </dict>
                </plist>
                """.trimIndent()
            )
            // Made a minute older, and its link is expected after the links of the newer files.
            setLastModified(System.currentTimeMillis() - 60_000)
        }
        // Every item the provider returns is cast to Url. Where the file gives no title, the title
        // comes from the address or the surrounding words, as the expected list shows.
        val links = QuickJumpLinksProvider(files).getItems().map { (it as QuickJumpItem.Url).title to it.url }
        assertEquals(
            listOf(
                "Docs" to "https://docs.example.com/start",
                "Mail" to "https://mail.example.org",
                "Hacker News" to "https://news.ycombinator.com",
                "Board" to "https://board.example.net",
                "Kotlinlang" to "https://kotlinlang.org",
                "see today" to "https://blog.example.io",
                "Short.example" to "https://short.example.com",
                "Webloc.example" to "https://webloc.example.com/page",
            ),
            links,
        )
        // Reading through the provider alone does not create quickjump.links.
        assertFalse(File(downloads, "quickjump.links").exists())
    }
}
