/*
 * Detects taps on whatever element installs this handler and discards every one, so no tap there
 * starts any action.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object OfflineScreenTopBarTapNoOp : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { _ -> /* no-op for offline playback */ })
    }
}
