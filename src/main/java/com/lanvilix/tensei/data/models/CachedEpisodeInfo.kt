package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The extension episode a cached stream came from, with its hosters.
 */
@Serializable
data class CachedEpisodeInfo(
    val episodeName: String,
    val episodeUrl: String,
    val hosters: List<CachedHoster> = emptyList()
)
