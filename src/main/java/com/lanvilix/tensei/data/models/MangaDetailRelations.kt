package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A missing edges field decodes as an empty list.
 */
@Serializable
data class MangaDetailRelations(
    val edges: List<MangaDetailRelationEdge> = emptyList()
)
