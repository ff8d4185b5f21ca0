package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.MangaRelation
import com.lanvilix.tensei.ui.screens.manga.MangaReaderScreen
import com.lanvilix.tensei.viewmodel.clearMangaDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun extensionsButton(
    extensionsState: State<ExtensionsUiState>,
    showSourcePrompt: MutableState<Boolean>,
    overlayState: MutableState<OverlayState>,
    showSettings: MutableState<Boolean>,
    settingsTab: MutableState<String>
) {
    // Keyed on the State object rather than its value. The lambda reads the extension list at
    // click time, so the tab it picks is always current.
    val onClick = remember(extensionsState) {
        {
            showSourcePrompt.setSourcePromptVisible(false)
            overlayState.setOverlayState(OverlayState.None)
            showSettings.setSettingsVisible(true)
            // With no extensions installed this goes to "extensions", and otherwise to "stream".
            settingsTab.setSettingsTab(if (extensionsState.extensionsState().extensions.isEmpty()) "extensions" else "stream")
        }
    }
    TextButton(onClick = onClick) {
        // The label uses the same empty-list test as the click target, so the text matches where
        // the button leads.
        Text(if (extensionsState.extensionsState().extensions.isEmpty()) "Go to Extensions" else "Go to Stream Settings")
    }
}

@Composable
private fun closeButton(showSourcePrompt: MutableState<Boolean>) {
    // Has no key, so one lambda is kept for every recomposition and uses the first
    // showSourcePrompt it was given.
    val onClick = remember {
        {
            showSourcePrompt.setSourcePromptVisible(false)
        }
    }
    TextButton(onClick = onClick) {
        Text("Close")
    }
}
