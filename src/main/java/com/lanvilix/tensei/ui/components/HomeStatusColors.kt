package com.lanvilix.tensei.ui.components

import androidx.compose.ui.graphics.Color
import com.lanvilix.tensei.ui.theme.statusColors

object HomeStatusColors {
    /**
     * Statuses missing from statusColors fall back to gray.
     */
    fun getColor(status: String): Color = statusColors[status] ?: Color.Gray

    /**
     * This keeps the status hue at 15% opacity.
     */
    fun getContainerColor(status: String): Color = getColor(status).copy(alpha = 0.15f)
}
