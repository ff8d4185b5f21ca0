/*
 * Reapplies the active subtitle settings to the stored SubtitleView, and does nothing while no
 * view is held.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.ui.SubtitleView
import com.lanvilix.tensei.data.models.SubtitleProfileData

internal fun updateSubtitleStyle(
    subtitleViewRef: MutableState<SubtitleView?>,
    subtitleProfileData: MutableState<SubtitleProfileData?>
) {
    subtitleViewRef.value?.let { view ->
        applySubtitleStyle(view, getActiveSubtitleSettings(subtitleProfileData))
    }
}
