/*
 * Shows or hides the player controls on a single tap. Taps are ignored while hasError is true.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ToggleControlsTapHandler(
    private val hasError: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * No double-tap timing is used here, so every tap flips showControls.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { _ ->
        if (!hasError.value) {
            showControls.value = !showControls.value
        }
    })
}
