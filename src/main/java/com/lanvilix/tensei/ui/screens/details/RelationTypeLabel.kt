/*
 * Renders an anime relation's type as a small white label with a little padding on each side.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lanvilix.tensei.data.models.AnimeRelation

// Shows the relation type, e.g. "SIDE_STORY" as "Side story".
@Composable
fun RelationTypeLabel(relation: AnimeRelation) {
    // Underscores become spaces and the whole string is lowercased before only its first character
    // is uppercased, so "ADAPTATION" reads "Adaptation"; an empty type stays empty because
    // replaceFirstChar leaves empty strings unchanged.
    Text(
        text = relation.relationType.replace("_", " ").lowercase()
            .replaceFirstChar { it.uppercase() },
        style = MaterialTheme.typography.labelSmall,
        color = Color.White,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
