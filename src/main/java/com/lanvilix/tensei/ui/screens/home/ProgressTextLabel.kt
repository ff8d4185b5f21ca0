/*
 * Draws a progress string as a one-line, bold, white small label, padded by 8dp horizontally and
 * 4dp vertically.
 */
package com.lanvilix.tensei.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ProgressTextLabel(
    private val progressText: String
) {
    @Composable
    operator fun invoke() {
        // Overflow is left at its default, so text longer than one line is clipped rather than
        // wrapped.
        Text(
            text = progressText,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
