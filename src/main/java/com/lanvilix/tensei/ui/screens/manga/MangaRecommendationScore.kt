package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun MangaRecommendationScore(score: Int) {
    // For example, 85 shows as 8.5, 7 as 0.7 and 100 as 10.0.
    Text(
        // Score out of 100 shown on a 10-point scale with one decimal
        text = "%.1f".format(score / 10.0),
        color = Color(0xFFFFD700),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
    )
}
