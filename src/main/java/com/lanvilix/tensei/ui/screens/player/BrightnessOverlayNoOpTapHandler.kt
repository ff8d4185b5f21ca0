/*
 * Consumes taps on the brightness overlay with an empty callback. A tap there triggers nothing and
 * is not passed to handlers beneath it.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object BrightnessOverlayNoOpTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { /* consume taps without any action */ }
        )
    }
}
