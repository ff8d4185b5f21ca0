/*
 * Renders one character cell for a lazy grid. Content looks the character up by grid index in the
 * list given to the class, shows its large image cropped inside a translucent rounded card, and
 * centres the full name underneath. A tap anywhere in the cell sends the character's id to
 * onCharacterClick.
 */
package com.lanvilix.tensei.ui.screens.cast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import com.lanvilix.tensei.data.models.CharacterData

internal class AllCastScreenGridItem(
    private val items: List<CharacterData>,
    private val onCharacterClick: (Int) -> Unit
) {
    @Composable
    fun androidx.compose.foundation.lazy.grid.LazyGridItemScope.Content(index: Int) {
        // Throws IndexOutOfBoundsException when the grid asks for an index past the end of items,
        // so the grid's item count must come from this same list.
        val character = items[index]
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                .clickable { onCharacterClick(character.id) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                )
            ) {
                AsyncImage(
                    model = character.image?.large,
                    contentDescription = character.name?.full,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            
            Spacer(modifier = Modifier.height(6.dp))
            
            Text(
                text = character.name?.full ?: "Unknown",
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
