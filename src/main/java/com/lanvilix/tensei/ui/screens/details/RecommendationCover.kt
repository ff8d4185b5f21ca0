/*
 * Shows a recommendation's cover image through Coil, filling all the available space. The given
 * title serves as the image's content description.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.ExploreAnime

@Composable
fun ColumnScope.RecommendationCover(rec: ExploreAnime, title: String) {
                // Crop keeps the aspect ratio and cuts off overflowing edges, so covers of
                // different shapes fill the same box without distortion.
                AsyncImage(
                    model = rec.cover,
                    contentDescription = title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
    
}
