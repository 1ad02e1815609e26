/*
 * Builds the desktop quick-jump repository around the given file repository.
 */
package com.galtavel.explorer.repository

fun createPlatformQuickJumpRepository(fileRepository: FileRepository): QuickJumpRepository = DesktopQuickJumpRepository(fileRepository)
