/*
 * A reusable click handler for one anime result that records it as the chosen anime and opens the
 * detail dialog.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanvilix.tensei.data.models.ExploreAnime

class AnimeSelectionAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val anime: ExploreAnime,
    private val selectedAnime: MutableState<ExploreAnime?>,
    private val firstAnime: MutableState<ExploreAnime?>,
    private val showDetailDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The controller may be null, and in that case the safe call skips hiding while the state
        // updates still run.
        keyboardController?.hide()
        selectedAnime.value = anime
        firstAnime.value = anime
        showDetailDialog.value = true
    }
}
