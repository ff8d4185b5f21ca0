/*
 * Maps status strings to theme colors, with a gray fallback, plus a faint container variant.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.ui.graphics.Color
import com.lanvilix.tensei.ui.theme.statusColors

object HomeStatusColors {
    /**
     * A status missing from statusColors, including an unexpected spelling, falls back to gray.
     */
    fun getColor(status: String): Color = statusColors[status] ?: Color.Gray

    /**
     * This keeps the status hue at 15% alpha for backgrounds.
     */
    fun getContainerColor(status: String): Color = getColor(status).copy(alpha = 0.15f)
}

@Deprecated(
    message = "Use getStatusColor from com.lanvilix.tensei.ui.theme instead",
    replaceWith = ReplaceWith("com.lanvilix.tensei.ui.theme.getStatusColor(status)")
)
/**
 * This delegates to HomeStatusColors, so it matches getColor.
 */
fun getStatusColor(status: String): Color = HomeStatusColors.getColor(status)

@Deprecated(
    message = "Use getStatusContainerColor from com.lanvilix.tensei.ui.theme instead",
    replaceWith = ReplaceWith("com.lanvilix.tensei.ui.theme.getStatusContainerColor(status)")
)
fun getStatusContainerColor(status: String): Color =
    HomeStatusColors.getContainerColor(status)
