/*
 * Builds a no-argument click callback that hands the whole relation to its handler.
 */
package com.lanvilix.tensei.ui.screens.details

import com.lanvilix.tensei.data.models.AnimeRelation

fun relationClickAction(
    onRelationClick: (AnimeRelation) -> Unit,
    relation: AnimeRelation
): () -> Unit = { onRelationClick(relation) }
