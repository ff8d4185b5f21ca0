package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun DeleteIcon() {
    // Fixed red tint given as an ARGB literal, so theme changes never recolor this icon.
    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFEF5350))
}
