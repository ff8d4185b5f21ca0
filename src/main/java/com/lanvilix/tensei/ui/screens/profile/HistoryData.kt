/*
 * Groups history entries with status and progress strings into one immutable value.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.api.jikan.JikanHistoryEntry

data class HistoryData(
    val entries: List<JikanHistoryEntry>,
    val statuses: List<String>,
    val progressList: List<String>
)
