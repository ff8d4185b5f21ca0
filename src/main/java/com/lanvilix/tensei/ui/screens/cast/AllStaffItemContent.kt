/*
 * Holds the staff list and a click callback, and draws the grid cell for one index when invoked.
 * Each cell is a rounded, clickable column holding a card filled by AllStaffCardContent, the staff
 * member's name and, if present, one occupation. A click anywhere in the column passes that cell's
 * StaffData to the callback.
 */
package com.lanvilix.tensei.ui.screens.cast

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.StaffData

// Renders one clickable staff card in the staff grid.
class AllStaffItemContent(
    private val items: List<StaffData>,
    private val onStaffClick: (StaffData) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, so an out-of-range index throws; the grid's item count
        // has to match this list's size.
        val staff = items[index]

        // Clipping before clickable keeps the click ripple inside the same 12dp rounded corners as
        // the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { onStaffClick(staff) },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card's height follows from its width, so a 120dp-wide cell gives a 160dp-tall
            // card.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                )
            ) {
                AllStaffCardContent(staff)
            }
            Spacer(modifier = Modifier.height(4.dp))
            // A null name or a null full name falls back to "Unknown", and a long name is cut to
            // one line with an ellipsis.
            Text(
                text = staff.name?.full ?: "Unknown",
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
            // Only the first primary occupation is shown, and a null or empty list leaves out this
            // line entirely.
            staff.primaryOccupations?.firstOrNull()?.let { occupation ->
                Text(
                    text = occupation,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
