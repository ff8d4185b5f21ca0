/*
 * A selection handler for a unified search item that mirrors AnimeSelectionAction.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.lanvilix.tensei.data.models.ExploreAnime

class UnifiedAnimeSelectionAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val item: UnifiedSearchItem,
    private val selectedAnime: MutableState<ExploreAnime?>,
    private val firstAnime: MutableState<ExploreAnime?>,
    private val showDetailDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardController?.hide()
        // item must be the Anime case, and any other case throws here, after the keyboard is
        // hidden but before any state changes.
        selectedAnime.value = (item as UnifiedSearchItem.Anime).item
        firstAnime.value = item.item
        showDetailDialog.value = true
    }
}
