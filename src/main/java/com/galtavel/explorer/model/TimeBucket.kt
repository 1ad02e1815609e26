/*
 * Recency groups with display labels, ordered newest to oldest.
 */
package com.galtavel.explorer.model

enum class TimeBucket(val title: String) {
    JUST_NOW("Just Now (< 30m)"),
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    THIS_WEEK("Earlier This Week"),
    OLDER("Older")
}
