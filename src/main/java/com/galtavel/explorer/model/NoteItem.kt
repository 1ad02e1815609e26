/*
 * Holds one note's text, tags, color, pin state and path, plus a hex-color palette and hashtag
 * extraction.
 */
package com.galtavel.explorer.model

data class NoteItem(
    val id: String,
    val title: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val colorHex: String = "#25282A",
    val isPinned: Boolean = false,
    val lastModified: Long = 0L,
    val filePath: String = "",
) {
    companion object {
        /**
         * Group 1 captures a tag's letters, digits, underscores or hyphens, without the leading #.
         */
        val TAG_REGEX = Regex("#([\\p{L}\\p{N}_-]+)")

        val COLOR_PALETTE = listOf(
            "#25282A" to "Default",
            "#4B2323" to "Coral",
            "#4E351E" to "Amber",
            "#493D17" to "Sand",
            "#1E3A2B" to "Sage",
            "#163D3B" to "Teal",
            "#183A4A" to "Sky",
            "#1F2E4D" to "Navy",
            "#36234D" to "Purple",
            "#47203A" to "Rose",
        )

        fun extractTags(text: String): List<String> {
            // Keeps first occurrences in order, so "#a #b-c #a" yields [a, b-c].
            return TAG_REGEX.findAll(text)
                .map { it.groupValues[1] }
                .distinct()
                .toList()
        }
    }
}
