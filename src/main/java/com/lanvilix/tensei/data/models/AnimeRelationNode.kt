package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A related or recommended anime; only id is required.
 */
@Serializable
data class AnimeRelationNode(
    val id: Int,
    val title: MediaTitle? = null,
    val coverImage: MediaCoverImage? = null,
    val episodes: Int? = null,
    val averageScore: Int? = null,
    val format: String? = null,
    val nextAiringEpisode: NextAiringEpisode? = null
)
