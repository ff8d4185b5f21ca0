/*
 * Waits 1.5 seconds and then clears the manual-seek flag, which lets autoHideControls hide the
 * controls again.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

suspend fun clearManualSeekAfterDelay(isManuallySeeking: MutableState<Boolean>) {
    delay(1500.milliseconds)
    isManuallySeeking.value = false
}
