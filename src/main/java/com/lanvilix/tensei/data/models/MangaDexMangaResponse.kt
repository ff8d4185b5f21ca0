/*
 * Models a decoded MangaDex manga reply: two status strings and a list of manga entries.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys missing from the JSON still decode.
 */
@Serializable
data class MangaDexMangaResponse(
    @SerialName("result") val result: String? = null,
    @SerialName("response") val response: String? = null,
    @SerialName("data") val data: List<MangaDexMangaData>? = null
)
