package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The full AniList Media of the manga detail query; only id is required.
 */
@Serializable
data class MangaDetailMedia(
    val id: Int,
    val title: MangaTitle? = null,
    val coverImage: MediaCoverImage? = null,
    val bannerImage: String? = null,
    val description: String? = null,
    val chapters: Int? = null,
    val volumes: Int? = null,
    val status: String? = null,
    val genres: List<String> = emptyList(),
    val averageScore: Int? = null,
    val format: String? = null,
    val characters: MangaDetailCharacters? = null,
    val staff: MangaStaff? = null,
    val recommendations: MangaDetailRecommendations? = null,
    val relations: MangaDetailRelations? = null
)
