package com.galtavel.explorer.sync

import java.io.File

// Reads the whole file into memory
internal fun readFileBytes(file: File): ByteArray = file.readBytes()
