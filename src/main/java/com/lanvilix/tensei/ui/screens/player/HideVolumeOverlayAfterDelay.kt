/*
 * Suspends for 1.5 seconds, then clears the flag; if the coroutine is cancelled while waiting, the
 * volume overlay stays shown.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private suspend fun hideVolumeOverlayAfterDelay(showVolumeOverlay: MutableState<Boolean>) {
    delay(1500.milliseconds)
    showVolumeOverlay.value = false
}
