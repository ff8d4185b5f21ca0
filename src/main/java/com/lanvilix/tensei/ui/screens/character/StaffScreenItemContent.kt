/*
 * Renders one credited media entry of a lazy list as a 110dp-wide clickable column: a 3:4 card
 * filled by StaffCardContent, the title below it, then the staff role when present. The click
 * handler is a StaffMediaClickAction built from onMediaClick and the entry's media node. It is
 * remembered, so the same action is reused across recompositions while both stay equal. Entries
 * whose node is null emit nothing.
 */
package com.lanvilix.tensei.ui.screens.character

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvilix.tensei.data.models.StaffAnimeEdge

/**
 * Draws the entry of items at index in a lazy list; the item scope is not used.
 */
internal class StaffScreenItemContent(
    private val items: List<StaffAnimeEdge>,
    private val onMediaClick: (Int, String?) -> Unit,
)
{
    /**
     * The lazy list calls this once per index, and items[index] throws if the index is out of
     * range.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int)
    {
        val edge = items[index]
        val node = edge.node
        val staffRole = edge.staffRole

        // A null node produces no UI, so that slot takes no space in the list.
        if (node != null)
        {
            // Keyed on both onMediaClick and node, so a new callback or a different node rebuilds
            // the action.
            val onClick = remember(onMediaClick, node) {
                StaffMediaClickAction(onMediaClick, node)
            }

            // clip comes before clickable, so the press indication follows the 12dp rounded
            // corners.
            Column(
                modifier = Modifier
                    .width(110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onClick),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val cardShape = RoundedCornerShape(12.dp)
                val cardColors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))

                // With the column 110dp wide, aspectRatio 0.75 makes the card about 146.7dp tall
                // (110 / 0.75).
                Card(
                    modifier = Modifier.aspectRatio(0.75f),
                    shape = cardShape,
                    colors = cardColors,
                    content = { StaffCardContent(media = node) })

                Spacer(modifier = Modifier.height(6.dp))

                val title = node.title
                // Uses the English title, then romaji, then "Unknown"; a null title goes straight
                // to "Unknown".
                Text(
                    text = title?.english ?: title?.romaji ?: "Unknown",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center)

                // Only a null role is skipped; an empty string still adds a blank Text.
                if (staffRole != null)
                    Text(
                        text = staffRole,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center
                    )
            }
        }
    }
}
