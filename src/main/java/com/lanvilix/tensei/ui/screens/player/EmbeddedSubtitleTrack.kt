/*
 * Points to one track by its media3 TrackGroup, its index within that group, and a label.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.media3.common.TrackGroup

internal data class EmbeddedSubtitleTrack(
    val mediaTrackGroup: TrackGroup,
    val trackIndexInGroup: Int,
    val label: String,
)
