/*
 * Renders an integer score divided by ten as a small, bold, gold label with padding.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ScoreBadge(score: Int) {
                // Divides by 10 and keeps one decimal: 85 becomes "8.5", 7 becomes "0.7" and 100
                // becomes "10.0".
                Text(
                    text = "${(score / 10.0)}".take(if (score >= 100) 4 else 3),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    color = Color(0xFFFFD700),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
}
