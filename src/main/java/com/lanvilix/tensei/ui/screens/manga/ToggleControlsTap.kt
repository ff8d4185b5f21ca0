/*
 * Tap handler that ignores the tap position and only toggles the reader controls.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.ui.geometry.Offset

internal class ToggleControlsTap(
    private val onToggleControls: () -> Unit
) : (Offset) -> Unit {
    override operator fun invoke(offset: Offset) {
        onToggleControls()
    }
}
