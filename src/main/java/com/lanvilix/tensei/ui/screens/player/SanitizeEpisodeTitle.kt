package com.lanvilix.tensei.ui.screens.player

/**
 * An episode title as shown: trimmed, and null when there is none.
 */
fun sanitizeEpisodeTitle(title: String?): String? = title?.trim()?.takeIf { it.isNotEmpty() }
