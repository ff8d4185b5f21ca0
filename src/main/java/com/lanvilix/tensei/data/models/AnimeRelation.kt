package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Only episodes, averageScore and format may be null; other fields always need values.
 */
@Serializable
data class AnimeRelation(
    val id: Int,
    val title: String,
    val cover: String,
    val episodes: Int?,
    val averageScore: Int?,
    val format: String?,
    val relationType: String
)
