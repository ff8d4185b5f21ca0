/*
 * Sets the shared download-active flag back to false when the owning Compose effect is disposed.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class EpisodeDownloadDisposable(
    private val downloadActive: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        downloadActive.value = false
    }
}
