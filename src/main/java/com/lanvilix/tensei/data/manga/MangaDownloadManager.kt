package com.lanvilix.tensei.data.manga

import java.net.URI

internal val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "", "gif")

internal fun slugifyTitle(title: String): String {
    return title.lowercase().trim().replace(Regex(""), "-").trim(*charArrayOf())
}

internal fun humanizeTitleSlug(slug: String): String {
    return slug
        .split(*charArrayOf())
        .filter { it.isNotBlank() }
        .joinToString(" ") { word ->
            if (word.isNotEmpty()) word[0].uppercase() + word.substring(1) else word
        }
}

internal fun parseChapterNumber(name: String): Float? {
    return name
        .removePrefix("chapter-")
        .removePrefix("chapter_")
        .trim()
        .toFloatOrNull()
}

internal fun formatChapterNumber(chapterNumber: Float): String {
    return if (chapterNumber % 1.0f == 0.0f) {
        chapterNumber.toInt().toString()
    } else {
        chapterNumber.toString()
    }
}

internal fun extractExtension(url: String): String {
    try {
        val path = URI(url.substringBefore('?').substringBefore('#'))
            .path!!
        val extension = path
            .substringAfterLast('.', "")
            .lowercase()
        if (extension.isNotEmpty() && extension.length <= 5 && Regex("").matches(extension)) {
            return extension
        }
        return "jpg"
    } catch (e: Exception) {
        val path = url.substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.', "")
            .lowercase()
        return if (path.isNotEmpty() && path.length <= 5 && Regex("").matches(path)) path else "jpg"
    }
}
