/*
 * Copies the current quality string into the selected-quality state each time this runs.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState

internal suspend fun playerScreenQualityEffect(
            currentQuality: String,
            selectedQuality: MutableState<String>
        ) {
            writeSelectedQuality(selectedQuality, currentQuality)
        }
