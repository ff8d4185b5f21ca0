/*
 * Draws a white check mark for a tag while it is selected, and nothing otherwise.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class TagCheckIcon(
    private val isSelected: Boolean,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // When unselected nothing is emitted, so the slot stays empty rather than holding a hidden
        // icon.
        if (isSelected) {
            // A null contentDescription makes accessibility services treat the icon as decorative.
            Icon(imageVector = Icons.Default.Check, contentDescription = null, modifier = Modifier.padding(3.dp), tint = Color.White)
        }
    }
}
