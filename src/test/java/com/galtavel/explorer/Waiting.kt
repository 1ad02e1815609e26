package com.galtavel.explorer

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText as hasTextMatcher

/** Polls [condition] for up to [timeoutMs]; fails the test when it never holds. */
fun waitFor(timeoutMs: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** A free TCP port on this host. */
fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }

/** True when some node, in any window of the test, shows exactly [text]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.hasText(text: String): Boolean = onAllNodes(hasTextMatcher(text)).fetchSemanticsNodes().isNotEmpty()

/** Clicks the last clickable node showing exactly [text] (the topmost dialog or menu comes last). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String) {
    val nodes = onAllNodes(hasTextMatcher(text) and hasClickAction())
    nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
}
