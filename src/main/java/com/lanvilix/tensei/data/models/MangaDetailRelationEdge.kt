/*
 * Pairs a relation-type string with its related node, and both decode to null when absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaDetailRelationEdge(
    val relationType: String? = null,
    val node: MangaDetailRelationNode? = null,
)
