/*
 * Hides the player controls after two seconds, but only while playback runs and nothing needs them
 * shown: no drag, error, open menu, settings panel or manual seek.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

suspend fun autoHideControls(
    showControls: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isDragging: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    showServerMenu: MutableState<Boolean>,
    showQualityMenu: MutableState<Boolean>,
    showSpeedMenu: MutableState<Boolean>,
    showSubtitleMenu: MutableState<Boolean>,
    showPlayerSettings: MutableState<Boolean>,
    isManuallySeeking: MutableState<Boolean>
) {
    if (showControls.value && isPlaying.value && !isDragging.value) {
        if (hasError.value || showServerMenu.value || showQualityMenu.value || showSpeedMenu.value || showSubtitleMenu.value || showPlayerSettings.value || isManuallySeeking.value) return

        delay(2000.milliseconds)

        // Every flag is read again after the wait because any of them may have changed during it.
        // Example: if a menu opened mid-delay, the controls stay visible and nothing is written.
        if (showControls.value && !isDragging.value && !hasError.value && isPlaying.value &&
            !showServerMenu.value && !showQualityMenu.value && !showSpeedMenu.value && !showSubtitleMenu.value && !showPlayerSettings.value && !isManuallySeeking.value) {
            showControls.value = false
        }
    }
}
