package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private suspend fun handleServerChange(serverChangeTrigger: MutableIntState) {
    // Short delay before bumping the server change trigger
    delay(50.milliseconds)

    // Incrementing always changes the value, so observers see every request.
    serverChangeTrigger.intValue++
}
