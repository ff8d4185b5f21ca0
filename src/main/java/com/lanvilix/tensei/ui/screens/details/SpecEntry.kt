/*
 * Holds a label and a value; icon defaults to null and fullSpan to false.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.ui.graphics.vector.ImageVector

data class SpecEntry(
    val label: String,
    val value: String,
    val icon: ImageVector? = null,
    val fullSpan: Boolean = false,
)
