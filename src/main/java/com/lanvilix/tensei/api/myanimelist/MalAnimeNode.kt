package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

/**
 * A MyAnimeList v2 anime node. Every field has a default, so MalAnimeNode() is an empty node.
 */
@Serializable
data class MalAnimeNode(
    val id: Int = 0,
    val title: String = "",
    val main_picture: MalPicture? = null,
    val alternative_titles: MalAlternativeTitles? = null,
    val num_episodes: Int = 0,
    val mean: Double? = null,
    val media_type: String? = null,
    val status: String? = null,
    val start_season: MalSeason? = null
)
