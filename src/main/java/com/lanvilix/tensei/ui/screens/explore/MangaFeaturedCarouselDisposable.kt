/*
 * Disposal result for a carousel effect: disposing cancels whatever auto-scroll job the shared
 * state holds, and does nothing when it holds null.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class MangaFeaturedCarouselDisposable(
    private val autoScrollJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        autoScrollJob.value?.cancel()
    }
}
