/*
 * Builds the desktop sync repository, handing it the given file repository.
 */
package com.galtavel.explorer.repository

fun createPlatformSyncRepository(fileRepository: FileRepository): SyncRepository = DesktopSyncRepository(fileRepository)
