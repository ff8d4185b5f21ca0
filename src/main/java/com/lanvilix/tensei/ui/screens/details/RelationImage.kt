/*
 * Displays a relation's cover image, fetched asynchronously by Coil, filling its space and cropped
 * rather than letterboxed.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

import com.lanvilix.tensei.data.models.AnimeRelation

@Composable
fun ColumnScope.RelationImage(relation: AnimeRelation) {
    // The cover goes to Coil as given, and the title becomes the description read by accessibility
    // services.
    AsyncImage(
        model = relation.cover,
        contentDescription = relation.title,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
