/*
 * Holds the media list; decoding fails if the media key is absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ExplorePage(
    val media: List<ExploreMedia>
)
