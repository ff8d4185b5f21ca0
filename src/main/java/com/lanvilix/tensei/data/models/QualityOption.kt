package com.lanvilix.tensei.data.models

/**
 * One selectable quality of a server: a label, the quality text and its stream URL.
 */
data class QualityOption(
    val name: String,
    val quality: String,
    val url: String
)
