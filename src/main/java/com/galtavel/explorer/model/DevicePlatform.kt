/*
 * Gives each platform a display label and detects the running platform from JVM system properties.
 */
package com.galtavel.explorer.model

enum class DevicePlatform(val label: String) {
    ANDROID("Android"),
    MAC("macOS"),
    WINDOWS("Windows"),
    LINUX("Linux"),
    IOS("iOS"),
    UNKNOWN("Device");

    companion object {
        fun detectCurrent(): DevicePlatform {
            // A missing property becomes an empty string, which matches nothing below.
            val runtime = System.getProperty("java.vm.name")?.lowercase().orEmpty()
            val vendor = System.getProperty("java.vendor")?.lowercase().orEmpty()
            val os = System.getProperty("os.name")?.lowercase().orEmpty()
            if (runtime.contains("dalvik") || runtime.contains("art") || vendor.contains("android")) return ANDROID
            // The first match wins; for example, "Mac OS X" lowercases to "mac os x", which has no
            // "win", so the result is MAC.
            return when {
                os.contains("win") -> WINDOWS
                os.contains("mac") -> MAC
                os.contains("linux") -> LINUX
                else -> UNKNOWN
            }
        }
    }
}
