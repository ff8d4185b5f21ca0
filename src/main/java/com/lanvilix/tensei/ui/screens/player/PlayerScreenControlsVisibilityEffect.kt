/*
 * Computes one visibility flag from three other state flags inside a suspending function.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState

internal suspend fun playerScreenControlsVisibilityEffect(
            controlsVisible: MutableState<Boolean>,
            showControls: MutableState<Boolean>,
            hasError: MutableState<Boolean>,
            showSkipIndicator: MutableState<Boolean>
        ) {
            // Controls stay visible while any flag holds, and the || chain stops reading at the
            // first true one.
            writeControlsVisible(
                controlsVisible,
                readShowControls(showControls) || readHasError(hasError) || readShowSkipIndicator(showSkipIndicator)
            )
        }
