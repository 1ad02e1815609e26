/*
 * Starts a Compose Desktop application with one 900 by 700 dp window that shows App; closing the
 * window exits the application.
 */
package com.galtavel.explorer

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.galtavel.explorer.ui.App

fun main() {
    try {
        // Any failure here is ignored, so the window still opens.
        System.setProperty("java.net.preferIPv4Stack", "true")
    } catch (e: Exception) { }

    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "OmniFiles - Downloads Radar & Cross-Device Drop",
            state = androidx.compose.ui.window.WindowState(width = 900.dp, height = 700.dp)
        ) {
            App()
        }
    }
}
