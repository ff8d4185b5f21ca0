package com.lanvilix.tensei.data.models

import com.lanvilix.tensei.ui.screens.player.SubtitleFullSettings
import kotlinx.serialization.Serializable

/** The player's subtitle style profiles by name, in the order they were made, and the one in use. */
@Serializable
data class SubtitleProfileData(
    val profiles: Map<String, SubtitleFullSettings> = mapOf("Default" to SubtitleFullSettings()),
    val activeProfile: String = "Default",
)
