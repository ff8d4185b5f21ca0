package com.lanvilix.tensei.api.jikan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One of a user's favourite anime as Jikan (the MyAnimeList mirror) lists it. The profile shows an AniList
 * favourite in the same shape, with its AniList id as [malId] and its English title as [titleEnglish].
 */
@Serializable
data class JikanFavoriteAnime(
    @SerialName("mal_id") val malId: Int,
    val title: String,
    val images: JikanImages? = null,
    val titleEnglish: String? = null,
)

/** Jikan's image addresses; only the jpg set is read. */
@Serializable
data class JikanImages(val jpg: JikanImageUrls? = null)

@Serializable
data class JikanImageUrls(
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("large_image_url") val largeImageUrl: String? = null,
)

/** The anime and manga lists of a user's Jikan favourites; only the anime are read. */
@Serializable
data class JikanFavorites(val anime: List<JikanFavoriteAnime> = emptyList())
