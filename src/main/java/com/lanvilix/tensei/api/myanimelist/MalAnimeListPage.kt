package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

/**
 * One page of a MyAnimeList v2 user anime list; paging.next is the next page's address, absent on the last.
 */
@Serializable
data class MalAnimeListPage(
    val data: List<MalAnimeListEntry> = emptyList(),
    val paging: MalPaging? = null
)
