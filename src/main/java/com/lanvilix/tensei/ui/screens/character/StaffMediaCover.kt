/*
 * Draws the bound entry's extra-large cover image. It is cropped to fill the space it is given,
 * and the romaji title serves as its content description.
 */
package com.lanvilix.tensei.ui.screens.character

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.CharacterAnimeNode

internal class StaffMediaCover(private val anime: CharacterAnimeNode) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Both values come from nullable fields, so either one can be null.
        AsyncImage(
            model = anime.coverImage?.extraLarge,
            contentDescription = anime.title?.romaji,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
