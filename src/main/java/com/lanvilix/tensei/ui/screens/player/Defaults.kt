package com.lanvilix.tensei.ui.screens.player

private object Defaults {
    /**
     * One shared instance, built on first access of Defaults; every reader gets the same object.
     */
    val FULL_SETTINGS = SubtitleFullSettings()
}
