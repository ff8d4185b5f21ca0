package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The property name is the JSON key, so it must stay "Viewer".
 */
@Serializable
data class ViewerData(
    val Viewer: AniListViewer
)
