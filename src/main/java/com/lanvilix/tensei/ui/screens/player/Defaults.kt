package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.SubtitleProfileData

private object Defaults {
    /**
     * One shared instance, built on first access of Defaults; every reader gets the same object.
     */
    val FULL_SETTINGS = SubtitleFullSettings()
}

/** The style of the profile in use; the defaults while no profile was saved. */
fun getActiveSubtitleSettings(subtitleProfileData: MutableState<SubtitleProfileData?>): SubtitleFullSettings =
    subtitleProfileData.value?.let { it.profiles[it.activeProfile] } ?: Defaults.FULL_SETTINGS
