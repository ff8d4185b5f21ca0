/*
 * Serializable wrapper whose required JSON key is exactly "Media", the capitalized property name.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaDetailDataWrapper(
    val Media: MangaDetailMedia
)
