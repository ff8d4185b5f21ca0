package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

/**
 * The paging links of a MyAnimeList v2 list page.
 */
@Serializable
data class MalPaging(
    val next: String? = null,
    val previous: String? = null
)
