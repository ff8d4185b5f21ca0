/*
 * Public singleton pointer handler whose tap detector has an empty onTap, so taps on the skip
 * buttons area do nothing.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object SkipButtonsNoOpTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
