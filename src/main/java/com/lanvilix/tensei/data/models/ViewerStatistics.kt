/*
 * Holds viewer statistics where an absent anime field decodes to null through its default.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ViewerStatistics(
    val anime: UserAnimeStats? = null
)
