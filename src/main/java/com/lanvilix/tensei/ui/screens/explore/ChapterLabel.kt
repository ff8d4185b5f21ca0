/*
 * Renders a bold white chapter tag on one line, padded 8 dp sideways and 3 dp vertically, usable
 * in any @Composable () -> Unit slot.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class ChapterLabel(private val ch: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The text is "Ch. " followed by the integer, so ch = 12 shows "Ch. 12".
        Text(
            text = "Ch. $ch",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
