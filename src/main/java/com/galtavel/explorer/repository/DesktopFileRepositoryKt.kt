package com.galtavel.explorer.repository

/**
 * Desktop actual of the common factory; every call returns a new DesktopFileRepository.
 */
actual fun createPlatformFileRepository(): FileRepository = DesktopFileRepository()
