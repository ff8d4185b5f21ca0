/*
 * Holds one labelled text value with an optional icon; fullSpan defaults to false.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.ui.graphics.vector.ImageVector

internal data class SpecEntry(
    val label: String,
    val value: String,
    val icon: ImageVector? = null,
    val fullSpan: Boolean = false,
)
