package com.galtavel.explorer

import java.io.File
import java.nio.file.Files

/** Points user.home at a fresh temp folder (with Downloads) for the classes that read it. */
fun useTempHome(): File {
    val home = Files.createTempDirectory("omni-home").toFile()
    File(home, "Downloads").mkdirs()
    System.setProperty("user.home", home.absolutePath)
    return home
}
