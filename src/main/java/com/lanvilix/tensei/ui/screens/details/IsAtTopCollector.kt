/*
 * Turns each emitted pair of first index and first offset into a Boolean stored in the shared
 * state.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class IsAtTopCollector(
    private val isAtTop: MutableState<Boolean>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (firstIndex, firstOffset) = value
        // Both must be zero, so (0, 12) and (1, 0) both give false.
        isAtTop.value = firstIndex == 0 && firstOffset == 0
    }
}
