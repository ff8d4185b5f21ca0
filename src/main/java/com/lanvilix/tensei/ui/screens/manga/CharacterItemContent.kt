/*
 * Draws one character cell for a lazy list: a fixed-width, tappable column with a square dark card
 * that holds the character's image and a name label below it. Each instance keeps the character
 * list and the click callback. The list calls invoke with an index, which picks the node and
 * passes that same node to both the image and the tap handler.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvilix.tensei.data.models.MangaCharacterNode

class CharacterItemContent(
    private val items: List<MangaCharacterNode>,
    private val onCharacterClick: (MangaCharacterNode) -> Unit
) {
    /**
     * The index must lie in 0 until items.size, or the list lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val character = items[index]
        // Clip comes before clickable so the touch ripple stays inside the 12dp rounded corners.
        // Padding comes after clickable, so the 4dp inset still counts as part of the tap area.
        Column(
            modifier = Modifier
                .width(80.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onCharacterClick(character) }
                .padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A full-width box with aspectRatio(1f) is square. The 80dp column minus 4dp of
            // padding on each side gives a 72 by 72 dp image area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFF0A0A0A)
                    )
                ) {
                    with(CharacterImageContent(character)) { Content() }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            // A null name or a null full falls back to "Unknown". The fixed 28dp height keeps
            // every cell the same height whether the name takes one line or two.
            Text(
                text = character.name?.full ?: "Unknown",
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.height(28.dp)
            )
        }
    }
}
