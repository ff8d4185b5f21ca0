package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * White at 40% alpha, which relies on a dark surface behind it to stay legible.
 */
private val lastChapterLabel: (@Composable () -> Unit) = {
    Text("Enter last read chapter", color = Color.White.copy(alpha = 0.4f))
}

private val saveRatingButtonContent: (@Composable RowScope.() -> Unit) = {
    Text("Save Rating", fontWeight = FontWeight.Bold)
}
