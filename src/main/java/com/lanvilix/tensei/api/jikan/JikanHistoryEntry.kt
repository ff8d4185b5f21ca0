package com.lanvilix.tensei.api.jikan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One update of a user's anime history as Jikan lists it: the anime, the episode count reached ([increment]) and
 * the ISO [date]. The profile shows an AniList list activity in the same shape, with the AniList id as the entry's id.
 */
@Serializable
data class JikanHistoryEntry(
    val entry: JikanHistoryMedia,
    val increment: Int = 0,
    val date: String = "",
)

@Serializable
data class JikanHistoryMedia(
    @SerialName("mal_id") val malId: Int,
    val name: String,
    val nameEnglish: String? = null,
    val image: String? = null,
)
