package com.lanvilix.tensei.ui.screens.player

import androidx.media3.common.TrackGroup

/**
 * Pairs a media3 TrackGroup with one index and a display label; equality compares all three.
 */
private data class EmbeddedSubtitleTrack(
    val trackGroup: TrackGroup,
    val trackIndex: Int,
    val label: String,
)
