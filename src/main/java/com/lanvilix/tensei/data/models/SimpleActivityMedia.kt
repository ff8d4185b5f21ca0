/*
 * Serializable media record with a numeric id, a title and a cover image that may be null.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SimpleActivityMedia(
    val id: Int,
    val title: SimpleActivityTitle,
    val coverImage: MediaCoverImage?
)
