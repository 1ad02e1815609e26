/*
 * Defines the three navigation tabs, each paired with its display title.
 */
package com.galtavel.explorer.ui

enum class NavigationTab(val title: String) {
    FILES("Files"),
    NOTES("Notes"),
    SYNC("Wi-Fi Drop")
}
