/*
 * Toggles index in the shared selection state by assigning a new set, removing index when
 * isSelected is true and adding it otherwise.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.runtime.MutableState

internal class ChapterSelectionToggle(
    private val isSelected: Boolean,
    private val index: Int,
    private val selectedChapters: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        selectedChapters.value = if (isSelected) {
            selectedChapters.value - index
        } else {
            selectedChapters.value + index
        }
    }
}
