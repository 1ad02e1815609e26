package com.galtavel.explorer.model

import java.io.File

/**
 * Security filter layer. These rules classify paths that either must be hidden from
 * user listings or must be protected from deletion.
 *
 * This is intentionally a simple extension/path-heuristic filter.
 */
object FileSafetyFilter {

    /** Executables never surfaced to, or removable through, the manager. */
    private val EXECUTABLE_EXTENSIONS = setOf(
        "exe", "dll", "sys", "drv", "com", "bat", "cmd", "vbs", "ps1",
        "msi", "bin", "dylib", "so",
        "dex", "odex", "vdex", "class", "sh",
    )

    /** Config / internal-database artifacts hidden from listings. */
    private val CONFIG_AND_INTERNAL_EXTENSIONS = setOf(
        "ini", "inf", "cfg", "config", "conf", "plist", "prop", "properties",
        "db", "db-shm", "db-wal", "sqlite", "sqlite3", "realm",
        "lock", "log", "dat", "cache", "tmp", "bak", "swp",
    )

    /**
     * Compared against the whole lowercased file name, not its extension.
     */
    private val SYSTEM_FILE_NAMES = setOf(
        ".ds_store", ".localized", "thumbs.db", "desktop.ini", ".nomedia", ".git", ".gitignore", ".gradle", "node_modules",
    )

    /**
     * Top-level / system-owned names. Any file or directory whose own name is one of
     * these is treated as protected from deletion.
     */
    private val PROTECTED_DIRECTORY_NAMES = setOf(
        "windows", "program files", "program files (x86)", "programdata", "system32",
        "syswow64", "system", "library", "usr", "bin", "sbin", "var", "etc", "dev",
        "proc", "android", "data", "obb",
    )

    /** True when a literal extension is known to be an executable. */
    fun isExecutable(extension: String): Boolean =
        EXECUTABLE_EXTENSIONS.contains(extension.lowercase())

    /** True when an extension denotes a configuration or internal database artifact. */
    fun isConfigFileOrInternal(extension: String): Boolean =
        CONFIG_AND_INTERNAL_EXTENSIONS.contains(extension.lowercase())

    /**
     * True when a [File] should be excluded from user-facing listings. System files and
     * hidden dotfiles count as hidden here, in addition to the executable and config rules.
     */
    fun shouldHideFromListing(file: File): Boolean {
        val name = file.name.lowercase()
        // Every dotfile is hidden before any extension check. The set also catches names without a
        // leading dot, such as "thumbs.db".
        if (name.startsWith(".") || SYSTEM_FILE_NAMES.contains(name)) return true
        val ext = file.extension.lowercase()
        if (isExecutable(ext)) return true
        if (isConfigFileOrInternal(ext)) return true
        return false
    }

    /**
     * True when a [File] must never be deleted through this manager. Covers missing files,
     * roots, any path under a protected system directory, executables, config artifacts,
     * and the known system file names.
     */
    fun isProtectedFromDeletion(file: File): Boolean {
        // A file that does not exist counts as protected, so deleting it is refused rather than
        // tried.
        if (!file.exists()) return true
        // Lowercased, with backslashes turned into slashes, so the substring checks below match
        // both Windows and POSIX paths.
        val absolute = file.absolutePath.lowercase().replace('\\', '/')
        // Path roots (Windows drive roots, POSIX root)
        if (file.parent == null || absolute == "/") return true
        // Catches drive roots such as "c:" or "c:/".
        if (absolute.matches(Regex("^[a-z]:/?$"))) return true

        // Matches the file's own name anywhere in the tree, so any folder called "data" or "bin"
        // is protected.
        if (PROTECTED_DIRECTORY_NAMES.contains(file.name.lowercase())) return true
        // Any ancestor that is a known protected system directory.
        if (absolute.contains("/windows/") || absolute.contains("/system32/") ||
            absolute.contains("/program files/") || absolute.contains("/library/") ||
            absolute.contains("/system/") || absolute.contains("/usr/") ||
            absolute.contains("/android/data/") || absolute.contains("/android/obb/")
        ) return true

        // Only the text after the last dot counts, so "a.tar.gz" yields "gz".
        val ext = file.extension.lowercase()
        if (isExecutable(ext) || isConfigFileOrInternal(ext)) return true
        if (SYSTEM_FILE_NAMES.contains(file.name.lowercase())) return true

        return false
    }
}
