/*
 * Draws one cell of a lazy list of anime entries: a 100 dp column with a cropped cover in a
 * rounded card and a centered title under it. Tapping anywhere in the column passes the entry's id
 * and format to the supplied callback.
 */
package com.lanvilix.tensei.ui.screens.character

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.CharacterAnimeNode

/**
 * Holds the list and click callback so that one object can draw any cell by index.
 */
internal class CharacterStaffItemContent(
    private val items: List<CharacterAnimeNode>,
    private val onMediaClick: (Int, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // Throws if index is outside items, so the lazy list's item count must equal
            // items.size.
            val anime = items[index]
            // format is nullable, so the callback must accept a null second argument.
            val onClick: () -> Unit = { onMediaClick(anime.id, anime.format) }
            // Clipping before clickable keeps the press ripple inside the 12 dp rounded corners.
            Column(
                modifier = Modifier
                    .width(100.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onClick),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 0.75 ratio (width over height) makes a 100 dp wide card about 133 dp tall.
                Card(
                    modifier = Modifier
                        .aspectRatio(0.75f),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    )
                ) {
                    // coverImage and title are nullable, so the model and description may be null.
                    AsyncImage(
                        model = anime.coverImage?.extraLarge,
                        contentDescription = anime.title?.romaji,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Uses the English title, then the romaji title, then "Unknown", cut after two
                // lines.
                Text(
                    anime.title?.english ?: anime.title?.romaji ?: "Unknown",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
