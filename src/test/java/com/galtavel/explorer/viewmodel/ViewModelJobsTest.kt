/*
 * Tests the downloads, notes and quick-jump view models against real repositories over a temporary
 * home folder. The downloads tests build files with chosen ages, then check grouping by time,
 * filters, selection, deletion and moves. The notes test runs through saving, tag filtering,
 * pinning, prompt building and deletion. The quick-jump test checks which item types each filter
 * shows. A shared unconfined test scope runs launched work at once, and waitFor polls for results
 * that arrive later.
 */
package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.model.QuickJumpType
import com.galtavel.explorer.model.TimeBucket
import com.galtavel.explorer.repository.NotesRepository
import com.galtavel.explorer.repository.createPlatformFileRepository
import com.galtavel.explorer.repository.createPlatformQuickJumpRepository
import com.galtavel.explorer.useTempHome
import com.galtavel.explorer.waitFor
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ViewModelJobsTest {
    private val home = useTempHome()
    private val downloads = File(home, "Downloads")
    private val scope = TestScope(UnconfinedTestDispatcher())
    private val files = createPlatformFileRepository()

    /**
     * Creates a file whose content is its own path and sets its modified time ageMs into the past;
     * 86_400_000 ms is one day and 3_600_000 ms one hour.
     */
    private fun file(path: String, ageMs: Long = 0) = File(downloads, path).apply {
        parentFile.mkdirs(); writeText(path); setLastModified(System.currentTimeMillis() - ageMs)
    }

    @Test
    fun `downloads radar filters, groups in order and toggles a source off`() {
        file("WhatsApp/chat.jpg")
        file("Chrome/report.pdf", 3 * 86_400_000L)
        file("Chrome/photo.png", 25 * 3_600_000L)
        val viewModel = DownloadsViewModel(files, scope)
        // Five items are expected from three files and the two folders created for them.
        waitFor { viewModel.uiState.value.allItems.size == 5 }
        // chat.jpg is now, photo.png 25 hours old and report.pdf three days old, giving these
        // three buckets in this order.
        assertEquals(listOf(TimeBucket.JUST_NOW, TimeBucket.YESTERDAY, TimeBucket.THIS_WEEK), viewModel.uiState.value.groupedByTime.keys.toList())

        viewModel.onSourceSelected("Chrome")
        viewModel.onCategorySelected(FileCategory.IMAGES)
        // Chrome plus Images leaves photo.png; report.pdf is Chrome but not an image.
        assertEquals(listOf("photo.png"), viewModel.uiState.value.filteredItems.map { it.name })
        viewModel.onSearchQueryChanged("zzz")
        assertTrue(viewModel.uiState.value.groupedByTime.isEmpty())
        viewModel.onSearchQueryChanged("")
        // Selecting the same source again clears it, while the Images filter stays, so both images
        // from either source remain.
        viewModel.onSourceSelected("Chrome")
        assertNull(viewModel.uiState.value.selectedSource)
        assertEquals(listOf("chat.jpg", "photo.png"), viewModel.uiState.value.filteredItems.map { it.name })
    }

    @Test
    fun `selection deletes all but protected files and moves the rest`() {
        file("a.txt"); file("b.txt"); file("c.txt")
        File(downloads, "data").mkdirs()
        val viewModel = DownloadsViewModel(files, scope)
        // Four items: three files plus the data folder.
        waitFor { viewModel.uiState.value.allItems.size == 4 }
        viewModel.toggleFileSelection(File(downloads, "a.txt").absolutePath)
        assertTrue(viewModel.uiState.value.isSelectionMode)
        viewModel.toggleFileSelection(File(downloads, "data").absolutePath)
        var result: Pair<Int, Int>? = null
        viewModel.deleteSelectedFiles { deleted, skipped -> result = deleted to skipped }
        waitFor { result != null }
        // The data folder is skipped as protected, so one item is deleted and one skipped, and
        // selection mode ends.
        assertEquals(1 to 1, result)
        assertFalse(File(downloads, "a.txt").exists())
        assertFalse(viewModel.uiState.value.isSelectionMode)

        waitFor { viewModel.uiState.value.allItems.size == 3 }
        // The query keeps b.txt and c.txt, so selectAll picks exactly those two and not the data
        // folder.
        viewModel.onSearchQueryChanged(".txt")
        viewModel.selectAll()
        assertEquals(2, viewModel.uiState.value.selectedFileIds.size)
        var moved = -1
        viewModel.moveSelectedFiles(File(home, "Documents").path) { moved = it }
        waitFor { moved >= 0 }
        assertEquals(2, moved)
        assertTrue(File(home, "Documents/b.txt").exists() && File(home, "Documents/c.txt").exists())
    }

    @Test
    fun `notes load pinned first, filter by query and tag, save, pin, delete, prompt`() {
        val viewModel = NotesViewModel(NotesRepository(files), scope)
        viewModel.generateGeminiPrompt()
        assertEquals("No notes available to compile for Gemini.", viewModel.uiState.value.statusMessage)

        viewModel.openNewNote()
        // A blank title and content close the editor without writing any file, even with a tag
        // given.
        viewModel.saveNote("  ", "", listOf("x"), "#4B2323", false)
        assertFalse(viewModel.uiState.value.isEditorOpen)
        assertTrue(File(downloads, "OmniNotes").listFiles().isNullOrEmpty())

        viewModel.openNewNote()
        viewModel.saveNote("Harvest", "Apples in #autumn", listOf("farm"), "#4B2323", false)
        waitFor { viewModel.uiState.value.notes.size == 1 }
        // The short pause lets Wedding get a later time than Harvest, which the order check below
        // relies on.
        Thread.sleep(5)
        viewModel.selectTag("farm")
        viewModel.openNewNote()
        // A new note starts with the currently selected tag.
        assertEquals(listOf("farm"), viewModel.uiState.value.editingNote!!.tags)
        viewModel.saveNote("Wedding", "June", listOf("farm"), "#183A4A", false)
        waitFor { viewModel.uiState.value.notes.size == 2 }
        assertEquals(listOf("Wedding", "Harvest"), viewModel.uiState.value.filteredNotes.map { it.title })
        // "autumn" comes from the #autumn hashtag in Harvest's content, alongside the explicit
        // "farm" tag.
        assertEquals(listOf("autumn", "farm"), viewModel.uiState.value.availableTags)

        // The last note is the older Harvest; once pinned, it moves to the front.
        viewModel.togglePin(viewModel.uiState.value.notes.last())
        waitFor { viewModel.uiState.value.notes.first().isPinned }
        assertEquals("Harvest", viewModel.uiState.value.notes.first().title)
        viewModel.setSearchQuery("june")
        assertEquals(listOf("Wedding"), viewModel.uiState.value.filteredNotes.map { it.title })
        viewModel.selectTag("autumn")
        // The autumn tag combined with the query "june" matches no note, because only Wedding
        // contains June and only Harvest has autumn.
        assertTrue(viewModel.uiState.value.filteredNotes.isEmpty())
        viewModel.setSearchQuery("")
        viewModel.generateGeminiPrompt()
        // The selected tag, still autumn after the query is cleared, becomes the prompt's focus
        // theme.
        assertTrue(viewModel.uiState.value.geminiPromptText!!.contains("## Focus Theme / Chapter: autumn"))

        // The first note is the pinned Harvest, and deleting it leaves one file in the notes
        // folder.
        viewModel.deleteNote(viewModel.uiState.value.notes.first())
        waitFor { viewModel.uiState.value.notes.size == 1 }
        assertEquals(1, File(downloads, "OmniNotes").listFiles()!!.size)
    }

    @Test
    fun `quick jump shows the chosen type, mixed for all`() {
        file("a.pdf"); file("b.pdf")
        val viewModel = QuickJumpViewModel(createPlatformQuickJumpRepository(files), scope)
        viewModel.refresh()
        // Seven items are expected: the two PDFs and five Url items, in the interleaved order
        // checked next.
        waitFor { viewModel.displayedItems.value.size == 7 }
        assertEquals(listOf("File", "Url", "File", "Url", "Url", "Url", "Url"), viewModel.displayedItems.value.map { it::class.simpleName })
        // The URLs filter keeps only the five Url items.
        viewModel.setFilter(QuickJumpType.URLS)
        assertTrue(viewModel.displayedItems.value.all { it is QuickJumpItem.Url })
        assertEquals(5, viewModel.displayedItems.value.size)
    }
}
