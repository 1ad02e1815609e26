/*
 * Abstracts platform actions for launching apps, opening links and checking usage access.
 */
package com.galtavel.explorer.repository

interface PlatformLauncher {
    fun hasUsageAccess(): Boolean
    fun requestUsageAccess()
    fun launchApp(packageName: String): Boolean
    fun openUrl(url: String): Boolean
}
