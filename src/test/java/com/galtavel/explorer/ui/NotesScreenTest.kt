/*
 * Drives the notes screen end to end on a temporary home folder and checks both what it shows and
 * the Markdown files it writes under Downloads/OmniNotes. Each step acts through the UI, then
 * polls with waitUntil until the view and the files on disk agree, so later steps build on notes
 * saved earlier. The sync view model is built only because the screen needs one.
 */
package com.galtavel.explorer.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.galtavel.explorer.hasText
import com.galtavel.explorer.repository.NotesRepository
import com.galtavel.explorer.repository.createPlatformFileRepository
import com.galtavel.explorer.repository.createPlatformSyncRepository
import com.galtavel.explorer.tap
import com.galtavel.explorer.ui.screens.NotesScreen
import com.galtavel.explorer.useTempHome
import com.galtavel.explorer.viewmodel.NotesViewModel
import com.galtavel.explorer.viewmodel.SyncViewModel
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** NotesScreen on the real view model and repository; runs inside ../shared/netns-run (sync view model). */
@OptIn(ExperimentalTestApi::class)
class NotesScreenTest {
    @Test
    fun `write, tag, colour, pin, filter, prompt and delete notes`() = runComposeUiTest {
        val home = useTempHome()
        val fileRepository = createPlatformFileRepository()
        val viewModel = NotesViewModel(NotesRepository(fileRepository))
        val syncViewModel = SyncViewModel(createPlatformSyncRepository(fileRepository))
        val notesDir = File(home, "Downloads/OmniNotes")
        // Reads every file in the notes folder and skips any that cannot be read; orEmpty covers
        // listFiles returning null before the folder exists.
        fun noteFiles() = notesDir.listFiles().orEmpty().mapNotNull { runCatching { it.readText() }.getOrNull() }
        setContent { NotesScreen(viewModel, syncViewModel, onOpenSyncSettings = {}) }

        onNodeWithContentDescription("New note").performClick()
        onNodeWithText("Title").performTextInput("Harvest")
        tap("+ Tag")
        onNodeWithText("Tag").performTextInput("family")
        tap("Add tag")
        onNodeWithContentDescription("Colour Sage").performClick()
        onNodeWithText("Content (Markdown, #tags)").performTextInput("Apples in #autumn")
        onNodeWithContentDescription("Pin Note").performClick()
        tap("Save")
        // Waits for both the list entry and exactly one file on disk, since the save finishes
        // after the click returns.
        waitUntil(timeoutMillis = 5_000) { hasText("Harvest") && noteFiles().size == 1 }
        val saved = noteFiles().single()
        // The file opens with front matter: the explicit tag "family" goes in the tags line, the
        // Sage swatch is stored as #1E3A2B, and the pin is stored as true.
        assertTrue(saved.startsWith("---\ntitle: Harvest\ntags: family\ncolor: #1E3A2B\npinned: true\n"), saved)
        // The #autumn hashtag stays in the body text and is not copied into the tags line.
        assertTrue(saved.endsWith("---\n\nApples in #autumn"), saved)

        onNodeWithContentDescription("New note").performClick()
        // Saving a note with no title and no content closes the editor but writes no file, so the
        // count stays at one.
        tap("Save")
        waitUntil(timeoutMillis = 5_000) { !hasText("New Note") }
        assertEquals(1, noteFiles().size)

        onNodeWithContentDescription("New note").performClick()
        onNodeWithText("Title").performTextInput("Wedding")
        onNodeWithText("Content (Markdown, #tags)").performTextInput("June")
        tap("Save")
        waitUntil(timeoutMillis = 5_000) { hasText("Wedding") }

        // Tapping the #family chip hides Wedding, which has no tags; tapping it again clears the
        // filter.
        tap("#family")
        waitUntil(timeoutMillis = 5_000) { !hasText("Wedding") }
        onNodeWithText("Harvest").assertExists()
        tap("#family")
        waitUntil(timeoutMillis = 5_000) { hasText("Wedding") }

        // The unpin button's description includes the note title; the change must reach the file
        // as "pinned: false".
        onNodeWithContentDescription("Unpin Harvest").performClick()
        waitUntil(timeoutMillis = 5_000) { noteFiles().any { "title: Harvest" in it && "pinned: false" in it } }

        onNodeWithContentDescription("Gemini prompt").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("### Memory #", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Both notes are counted in the generated prompt, and the dialog holds the Harvest body
        // text.
        onNode(hasText("Apples in #autumn", substring = true) and hasText("Total Memories / Highlights: 2", substring = true)).assertExists()
        tap("Close")

        // Deleting Wedding removes its file, leaving only Harvest on disk.
        onNodeWithContentDescription("Delete Wedding").performClick()
        waitUntil(timeoutMillis = 5_000) { noteFiles().size == 1 && !hasText("Wedding") }
    }
}
