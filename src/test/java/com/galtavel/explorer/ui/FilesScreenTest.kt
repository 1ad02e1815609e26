/*
 * Composes `FilesScreen` with the real file, sync and quick-jump repositories, all rooted in a
 * temporary home. It then drives browsing, file actions, multi-selection, sending to a peer and
 * the Downloads home view through the UI. The two view models are created inside the composition,
 * so their coroutines run on its thread, and the tests read their `uiState` directly to confirm
 * effects the UI shows only indirectly. Helpers navigate from the storage roots into a folder and
 * create files whose text equals their relative path, with an optional age. Tests poll for text
 * with timeouts, because listings and transfers update asynchronously.
 */
package com.galtavel.explorer.ui

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText as hasTextMatcher
import com.galtavel.explorer.freePort
import com.galtavel.explorer.hasText
import com.galtavel.explorer.tap
import com.galtavel.explorer.model.DevicePlatform
import com.galtavel.explorer.repository.createPlatformFileRepository
import com.galtavel.explorer.repository.createPlatformQuickJumpRepository
import com.galtavel.explorer.repository.createPlatformSyncRepository
import com.galtavel.explorer.sync.SyncClient
import com.galtavel.explorer.sync.SyncServer
import com.galtavel.explorer.ui.screens.FilesScreen
import com.galtavel.explorer.useTempHome
import com.galtavel.explorer.viewmodel.DownloadsViewModel
import com.galtavel.explorer.viewmodel.QuickJumpViewModel
import com.galtavel.explorer.viewmodel.SyncViewModel
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** FilesScreen wired as AppContent wires it; runs inside ../shared/netns-run (sync server, discovery). */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FilesScreenTest {
    /**
     * With one instance per class, this home directory and the repositories below are shared by
     * all the tests.
     */
    private val home = useTempHome()
    private val downloads = File(home, "Downloads")
    private val fileRepository = createPlatformFileRepository()
    private val syncRepository = createPlatformSyncRepository(fileRepository)
    private val quickJumpViewModel = QuickJumpViewModel(createPlatformQuickJumpRepository(fileRepository))
    /**
     * Assigned during composition by `showFiles`, so it must not be read before `setContent` has
     * run.
     */
    private lateinit var downloadsViewModel: DownloadsViewModel
    private lateinit var syncViewModel: SyncViewModel

    /** The view models run on the composition's own thread, as they run on the window's Swing thread. */
    private fun ComposeUiTest.showFiles() = setContent {
        // The view models use the composition's scope, so their work ends when the content is
        // disposed.
        val scope = rememberCoroutineScope()
        // `remember` keeps one view model across recompositions. Otherwise each recomposition
        // would build a new one with fresh state.
        downloadsViewModel = remember { DownloadsViewModel(fileRepository, scope) }
        syncViewModel = remember { SyncViewModel(syncRepository, scope) }
        FilesScreen(downloadsViewModel, syncViewModel, fileRepository, quickJumpViewModel, onNavigateToSync = {})
    }

    /**
     * Waits up to 10 seconds, because listings load asynchronously after a click.
     */
    private fun ComposeUiTest.await(text: String) = waitUntil(timeoutMillis = 10_000) { hasText(text) }

    /**
     * Always starts from All Storages, so the result does not depend on the current folder. The
     * first name picks a root and the rest descend from it.
     */
    private fun ComposeUiTest.openFolder(vararg names: String) {
        onNodeWithContentDescription("Up / All Storages").performClick()
        await("All Storages")
        names.forEach { await(it); onNodeWithText(it).performClick() }
        // The header shows the full path. For ("Downloads", "work") the helper waits for
        // `<home>/Downloads/work`.
        await(File(downloads, names.drop(1).joinToString("/")).path)
    }

    /**
     * Each file holds its own relative path as text. `ageMs` backdates the modification time,
     * which places it in an older time bucket.
     */
    private fun file(path: String, ageMs: Long = 0) = File(downloads, path).apply {
        parentFile.mkdirs(); writeText(path); setLastModified(System.currentTimeMillis() - ageMs)
    }

    @Test
    fun `browse roots, open a folder, search in it, go up, switch to thumbnails`() = runComposeUiTest {
        file("work/notes/a.txt"); file("work/b.txt")
        showFiles()
        openFolder("Downloads", "work")
        await("notes"); await("b.txt")
        onNodeWithText("Search in folder...").performTextInput("b.")
        // Typing "b." leaves only `b.txt`, so the `notes` folder must vanish from the list.
        waitUntil(timeoutMillis = 5_000) { !hasText("notes") }
        onNodeWithText("notes").assertDoesNotExist()
        // In a folder, Up goes to its parent rather than to the roots: from `work` the header
        // shows the Downloads path.
        onNodeWithContentDescription("Up / All Storages").performClick()
        await(downloads.path); await("work")
        onNodeWithContentDescription("Switch to Thumbnail View").performClick()
        onNodeWithContentDescription("Switch to List View").assertExists()
        onNodeWithContentDescription("Home").performClick()
        await("Downloads Radar")
    }

    @Test
    fun `rename, delete, new folder, and a protected folder is kept`() = runComposeUiTest {
        file("edit/b.txt"); file("edit/c.txt")
        File(downloads, "edit/data").mkdirs()
        showFiles()
        openFolder("Downloads", "edit")
        await("b.txt")
        onNodeWithContentDescription("Actions for b.txt").performClick()
        // The first tap opens the rename dialog from the menu. The second, after the new name is
        // typed, confirms it.
        tap("Rename")
        onNodeWithText("New name").performTextClearance()
        onNodeWithText("New name").performTextInput("renamed.txt")
        tap("Rename")
        await("renamed.txt")
        assertTrue(File(downloads, "edit/renamed.txt").exists())

        onNodeWithContentDescription("Actions for c.txt").performClick()
        // The first tap picks Delete in the menu. The second confirms in the dialog.
        tap("Delete")
        tap("Delete")
        waitUntil(timeoutMillis = 5_000) { !hasText("c.txt") }
        assertFalse(File(downloads, "edit/c.txt").exists())

        onNodeWithContentDescription("Actions for data").performClick()
        // For the `data` folder the dialog warns that it will be kept. Confirming must leave it on
        // disk.
        tap("Delete")
        onNodeWithText("This item is protected and will be kept.").assertExists()
        tap("Delete")
        // Nothing visible changes, so a short fixed sleep lets any deletion run before the check.
        Thread.sleep(500)
        assertTrue(File(downloads, "edit/data").isDirectory)

        onNodeWithContentDescription("Batch actions").performClick()
        tap("New folder")
        onNodeWithText("Folder name").performTextClearance()
        onNodeWithText("Folder name").performTextInput("Trips")
        tap("Create")
        await("Trips")
        assertTrue(File(downloads, "edit/Trips").isDirectory)
    }

    @Test
    fun `send one file to a listed peer, share it via web drop`() = runComposeUiTest {
        val peerDir = Files.createTempDirectory("peer").toFile()
        lateinit var peer: SyncServer
        // `lateinit` lets the callback refer to `peer`, which it does only when a request arrives,
        // after assignment. Every request is accepted at once.
        peer = SyncServer(freePort(), "Studio", DevicePlatform.MAC, { peerDir.path }, {}, { peer.acceptTransfer(it.id) })
        peer.start()
        assertTrue(runBlocking { SyncClient("Studio", DevicePlatform.MAC).registerWithPeer("10.213.0.7", 8922, peer.port) })
        file("send/photo.png")
        showFiles()
        openFolder("Downloads", "send")
        await("photo.png")
        onNodeWithContentDescription("Actions for photo.png").performClick()
        tap("Send to device")
        await("Studio (10.213.0.7)")
        tap("Studio (10.213.0.7)")
        // Both the received file and the completed progress in the view model are awaited, so the
        // transfer result is read from the final state.
        waitUntil(timeoutMillis = 10_000) { File(peerDir, "photo.png").exists() && syncViewModel.uiState.value.transferProgress?.isCompleted == true }
        assertEquals("send/photo.png", File(peerDir, "photo.png").readText())
        onNodeWithContentDescription("Actions for photo.png").performClick()
        tap("Share via QR")
        // Sharing via QR stages the file as the hotspot file. This is checked through the view
        // model, since the screen shows no such text.
        waitUntil(timeoutMillis = 5_000) { syncViewModel.uiState.value.activeHotspotFile?.name == "photo.png" }
        peer.stop()
    }

    @Test
    fun `select many, delete skips protected, move into a folder made in the picker`() = runComposeUiTest {
        file("many/x.txt"); file("many/y.txt"); file("many/z.txt")
        File(downloads, "many/bin").mkdirs()
        showFiles()
        openFolder("Downloads", "many")
        await("x.txt")
        // A long press starts selection mode with this item selected.
        onNodeWithText("x.txt").performTouchInput { longClick() }
        await("1 selected")
        tap("y.txt")
        // A folder can be selected together with files. `bin` is the third item in the batch.
        tap("bin")
        await("3 selected")
        onNodeWithContentDescription("Batch actions").performClick()
        // The batch entry shows the count. The second tap confirms in the dialog.
        tap("Delete 3")
        tap("Delete")
        waitUntil(timeoutMillis = 10_000) { !hasText("x.txt") && !hasText("y.txt") }
        // The protected `bin` folder survives the batch delete while the selected files are
        // removed.
        assertTrue(File(downloads, "many/bin").isDirectory)
        assertFalse(File(downloads, "many/x.txt").exists() || File(downloads, "many/y.txt").exists())

        onNodeWithText("z.txt").performTouchInput { longClick() }
        onNodeWithContentDescription("Batch actions").performClick()
        tap("Move to...")
        // The picker title counts the files being moved: here one.
        await("Move 1 File")
        tap("Downloads")
        await("many"); tap("many")
        onNodeWithContentDescription("New folder").performClick()
        onNodeWithText("Folder name").performTextInput("Archive")
        tap("Create")
        // Creating a folder in the picker opens it, so "Move Here" targets `many/Archive`.
        await(File(downloads, "many/Archive").path)
        tap("Move Here")
        waitUntil(timeoutMillis = 10_000) { File(downloads, "many/Archive/z.txt").exists() }
        assertFalse(File(downloads, "many/z.txt").exists())
    }

    @Test
    fun `home view shows radar buckets, search, app filter, quick jump items, batch delete`() = runDesktopComposeUiTest(900, 700) {
        // `report.pdf` is backdated three days (3 × 86,400,000 ms), so it falls outside the "Just
        // Now" bucket.
        file("WhatsApp/chat.jpg"); file("Chrome/report.pdf", 3 * 86_400_000L)
        showFiles()
        await("Just Now (< 30m)"); await("GitHub")
        onNodeWithText("Search downloads...").performTextInput("report")
        // Searching "report" leaves only the three-day-old file, under "Earlier This Week".
        await("Earlier This Week")
        waitUntil(timeoutMillis = 5_000) { !hasText("Just Now (< 30m)") }
        onNodeWithText("report").performTextClearance()
        await("Just Now (< 30m)")

        onNodeWithContentDescription("Quick Jump menu").performClick()
        tap("App: All")
        tap("Chrome")
        // The Chrome filter keeps the source folder and its file: sorted, that is ["Chrome",
        // "report.pdf"].
        waitUntil(timeoutMillis = 5_000) { downloadsViewModel.uiState.value.filteredItems.map { it.name }.sorted() == listOf("Chrome", "report.pdf") }
        assertEquals("Chrome", downloadsViewModel.uiState.value.selectedSource)
        // The last choice scrolls into view in the program's 900x700 window.
        onNodeWithContentDescription("Quick Jump menu").performClick()
        tap("App: Chrome")
        // The source list also contains "Downloads" text elsewhere, so the last clickable match is
        // scrolled to and clicked.
        onAllNodes(hasTextMatcher("Downloads") and hasClickAction()).onLast().performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { downloadsViewModel.uiState.value.selectedSource == "Downloads" }

        onNodeWithContentDescription("Quick Jump menu").performClick()
        tap("Links")
        // The Links view lists link entries instead of files, so `chat.jpg` disappears.
        waitUntil(timeoutMillis = 5_000) { !hasText("chat.jpg") }
        await("GitHub")

        onNodeWithContentDescription("Quick Jump menu").performClick()
        tap("Clear All Filters")
        onNodeWithText("Search downloads...").performTextInput("chat")
        await("chat.jpg")
        // Several nodes can carry the text `chat.jpg`, so the long press goes to the last one.
        onAllNodesWithText("chat.jpg").onLast().performTouchInput { longClick() }
        await("1 selected")
        onNodeWithContentDescription("Batch actions").performClick()
        tap("Delete 1")
        tap("Delete")
        waitUntil(timeoutMillis = 10_000) { !File(downloads, "WhatsApp/chat.jpg").exists() }
    }
}
