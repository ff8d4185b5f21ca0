/*
 * Renders one staff entry of a lazy list as an 80dp wide clickable column. It looks up the edge at
 * the given index, then draws a square dark card holding the staff image, the full name and, when
 * present, the role. Because it is an extension invoke on LazyItemScope, it is called with an
 * index from inside an items block.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.MangaStaffEdge
import com.lanvilix.tensei.data.models.MangaStaffNode
import java.util.Locale

class StaffItemContent(
    private val items: List<MangaStaffEdge>,
    private val onStaffClick: (MangaStaffNode) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val staffEdge = items[index]
        // Edges without a node emit nothing, so that index contributes no visible item.
        staffEdge.node?.let { node ->
        val cardModifier = Modifier
                .width(80.dp)
                .clip(RoundedCornerShape(12.dp))
                
            // Keyed on node and callback, the lambda is reused across recompositions and is
            // rebuilt only when either of them changes.
            val staffClick = remember(node, onStaffClick) {
                { onStaffClick(node) }
            }
            
            Column(
                modifier = cardModifier
                    .clickable(onClick = staffClick)
                    .padding(4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With 4dp padding on each side of the 80dp column, this box is 72dp wide and, by
                // aspect ratio 1, 72dp tall.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                ) {
                    Card(
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color(0xFF0A0A0A)
                        )
                    ) {
                        with(StaffImageContent(node)) { Content() }
                    }
                }
                
                Spacer(modifier = Modifier.height(6.dp))
                
                // The fixed 28dp height reserves room for up to two lines, so role text lines up
                // across items whether the name wraps or not; a missing name shows Unknown.
                Text(
                    text = node.name?.full ?: "Unknown",
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.height(28.dp)
                )
                
                // A null role leaves just the name below the image.
                staffEdge.role?.let { role ->
                    val formattedRole = role.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
                    Text(
                        text = formattedRole,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
