/*
 * Serializable record of one linked manga; chapter count, score and format may be null, while
 * relation type is always required.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaRelation(
    val id: Int,
    val title: String,
    val cover: String,
    val chapters: Int?,
    val averageScore: Int?,
    val format: String?,
    val relationType: String
)
