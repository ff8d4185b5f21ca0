/*
 * Serializable record pairing a chapter URL with its list of image strings.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ChapterImages(
    val chapterUrl: String,
    val images: List<String>
)
