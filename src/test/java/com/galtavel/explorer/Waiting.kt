package com.galtavel.explorer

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
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun androidx.compose.ui.test.ComposeUiTest.hasText(text: String): Boolean =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
