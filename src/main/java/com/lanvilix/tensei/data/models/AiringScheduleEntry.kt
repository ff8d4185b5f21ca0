package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * One AniList airing slot; airingAt is in Unix seconds. A missing media decodes as null.
 */
@Serializable
data class AiringScheduleEntry(
    val id: Int,
    val airingAt: Long,
    val episode: Int,
    val media: ExploreMedia? = null
)
