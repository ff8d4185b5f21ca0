/*
 * Passes each emitted scroll progress fraction straight to onScrollProgress without changing or
 * clamping it.
 */
package com.lanvilix.tensei.ui.screens.manga

import kotlinx.coroutines.flow.FlowCollector

internal class VerticalScrollProgressCollector(
    private val onScrollProgress: (fraction: Float) -> Unit
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        onScrollProgress(value)
    }
}
