/*
 * Draws the same back arrow as AllRecommendationsBackIcon: 24 dp, white, and announced as "Back".
 */
package com.lanvilix.tensei.ui.screens.relations

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AllRelationsBackIcon() {
    // The AutoMirrored arrow flips horizontally when the layout direction is right-to-left.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        modifier = Modifier.size(24.dp),
        tint = Color.White
    )
}
