package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * One airing episode as the schedule screen keeps it; airingAt is in Unix seconds.
 */
@Serializable
data class AiringScheduleAnime(
    val id: Int,
    val title: String,
    val titleEnglish: String? = null,
    val cover: String = "",
    val episode: Int,
    val airingAt: Long
)
