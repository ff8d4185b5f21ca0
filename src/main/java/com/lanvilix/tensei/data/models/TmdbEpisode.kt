/*
 * Serializable episode record of number, title, description and image, where only the image may be
 * null.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TmdbEpisode(
    val episode: Int,
    val title: String,
    val description: String,
    val image: String?
)
