/*
 * Shows a character's large portrait, loaded asynchronously by Coil, stretched over all available
 * space and cropped to keep its proportions.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

import com.lanvilix.tensei.data.models.DetailedAnimeCharacterNode

@Composable
fun ColumnScope.CharacterImage(character: DetailedAnimeCharacterNode) {
    // Safe calls pass a null model or description instead of failing when the image, its large url
    // or the name is missing.
    AsyncImage(
        model = character.image?.large,
        contentDescription = character.name?.full,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
