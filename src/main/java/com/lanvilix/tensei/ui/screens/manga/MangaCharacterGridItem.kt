/*
 * Draws one character cell for a lazy grid: a rounded, tappable column holding a cropped portrait
 * card above a centred name. Tapping anywhere in the cell reports the node's id through the
 * callback, and the name falls back to placeholder text when missing.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.MangaCharacterNode

@Composable
fun LazyGridItemScope.MangaCharacterGridItem(
    node: MangaCharacterNode,
    onCharacterClick: (Int) -> Unit
) {
    // Clip comes before clickable so the press ripple stays inside the same 12dp rounded corners
    // as the card; reversing them would let it spill past the corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable { onCharacterClick(node.id) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // aspectRatio(0.75f) sets height to width divided by 0.75, so a 120dp-wide cell gets a
        // 160dp-tall card.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            )
        ) {
            // Crop fills the card and trims any overflow; a null image or name is passed straight
            // through to AsyncImage as null.
            AsyncImage(
                model = node.image?.large,
                contentDescription = node.name?.full,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Shows Unknown when name or full is null; long names wrap to two lines at most, then end
        // in an ellipsis.
        Text(
            text = node.name?.full ?: "Unknown",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
