package com.galtavel.explorer.repository

/**
 * Desktop actual; the sync repository shares the given file repository.
 */
actual fun createPlatformSyncRepository(fileRepository: FileRepository): SyncRepository = DesktopSyncRepository(fileRepository)
