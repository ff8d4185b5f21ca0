/*
 * Supplies a tap detector with an empty tap callback, so taps here trigger no action.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val volumeOverlayNoOpTapHandler: PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = {}) }
