/*
 * Supplies the desktop implementation wherever a file repository is requested.
 */
package com.galtavel.explorer.repository

fun createPlatformFileRepository(): FileRepository = DesktopFileRepository()
