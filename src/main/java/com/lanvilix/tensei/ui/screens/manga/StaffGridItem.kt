/*
 * Draws one staff entry in a lazy grid as a clickable column. The column holds a rounded portrait
 * card with the staff image, then the full name, then the role if there is one. The instance keeps
 * the edge list and the click callback. Each grid cell calls invoke with its index, which looks up
 * the edge and its node.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.MangaStaffEdge
import com.lanvilix.tensei.data.models.MangaStaffNode

/**
 * Grid indices point into items, so the grid's item count must not exceed items.size, or the
 * lookup throws IndexOutOfBoundsException.
 */
class StaffGridItem(
    private val items: List<MangaStaffEdge>,
    private val onStaffClick: (MangaStaffNode) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val edge = items[index]
        // An edge with a null node returns before any layout is emitted, which leaves that cell
        // empty.
        val node = edge.node ?: return

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { onStaffClick(node) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                )
            ) {
                with(StaffImageContent(node)) { Content() }
            }

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = node.name?.full ?: "Unknown",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // With no role, this line is left out rather than left blank, so that cell is one text
            // line shorter.
            edge.role?.let { role ->
                Text(
                    text = role,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
