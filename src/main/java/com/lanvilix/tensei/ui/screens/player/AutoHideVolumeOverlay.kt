/*
 * Waits 1.5 seconds, then hides the volume overlay by writing false to the given state.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun autoHideVolumeOverlay(showVolumeOverlay: MutableState<Boolean>) {
    delay(1500.milliseconds)
    setShowVolumeOverlay(showVolumeOverlay, false)
}
