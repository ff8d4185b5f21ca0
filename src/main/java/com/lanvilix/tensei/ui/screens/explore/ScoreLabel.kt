/*
 * Renders an integer score as a bold, star-prefixed label with one decimal place, padded 8 dp
 * sideways and 3 dp vertically.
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
import java.util.Locale

class ScoreLabel(private val score: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Dividing by 10.0 gives one decimal place: a score of 87 becomes 8.7 and shows as "★
        // 8.7", and 0 shows as "★ 0.0". Locale.US keeps the separator a dot on every device.
        val displayScore = score / 10.0
        Text(
            text = "★ ${String.format(Locale.US, "%.1f", displayScore)}",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color(0xFFFFD700),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
