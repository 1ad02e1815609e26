/*
 * Filter categories with display labels; ALL is no item's default type.
 */
package com.galtavel.explorer.model

enum class QuickJumpType(val title: String) {
    ALL("All"),
    APPS("Apps"),
    FILES("Files"),
    URLS("Links")
}
