/*
 * Passes each emitted zoomed flag to onZoomChanged, and does nothing when that callback is null.
 */
package com.lanvilix.tensei.ui.screens.manga

import kotlinx.coroutines.flow.FlowCollector

class ZoomChangedCollector(
    private val onZoomChanged: ((Boolean) -> Unit)?
) : FlowCollector<Boolean> {
    override suspend fun emit(zoomed: Boolean) {
        onZoomChanged?.invoke(zoomed)
    }
}
