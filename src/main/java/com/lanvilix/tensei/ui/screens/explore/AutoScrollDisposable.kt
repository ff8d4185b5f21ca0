/*
 * Cancels the auto-scroll job held in shared state once the owning disposable effect is disposed.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

internal class AutoScrollDisposable(private val autoScrollJobState: MutableState<Job?>) :
    DisposableEffectResult {
    override fun dispose() {
        // When no job was stored, the value is null and disposal does nothing.
        autoScrollJobState.value?.cancel()
    }
}
