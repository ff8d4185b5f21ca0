/*
 * Draws one cell of the combined results: it looks up the item by index, picks the anime or manga
 * card, and passes that card the saved progress text from the matching map. Anime clicks are
 * wrapped in an action object given the keyboard controller and the three shared dialog states,
 * and manga clicks in one given onMangaClick.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.MangaExploreMedia

/**
 * Renders one search grid cell, choosing the anime or manga card from the item's subtype.
 */
internal class UnifiedSearchGridItem(
    private val items: List<UnifiedSearchItem>,
    private val savedAnimeMap: Map<Int, String>,
    private val preferEnglishTitles: Boolean,
    private val keyboardController: SoftwareKeyboardController,
    private val mangaTrackMap: Map<Int, String>,
    private val onMangaClick: (MangaExploreMedia) -> Unit,
    private val selectedAnime: MutableState<ExploreAnime?>,
    private val firstAnime: MutableState<ExploreAnime?>,
    private val showDetailDialog: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must lie within items, the same list the grid's count was taken from.
        val item = items[index]
        // remember is keyed on the item, so a cell keeps its click action across recompositions
        // and builds a new one only when a different item lands there.
        when (item) {
            is UnifiedSearchItem.Anime -> MediaSearchResultCard(isAnime = true, animeItem = item.item, mangaItem = null, savedProgress = savedAnimeMap[item.item.id], preferEnglishTitles = preferEnglishTitles, onClick = remember(keyboardController, item) {
                UnifiedAnimeSelectionAction(
                    keyboardController = keyboardController,
                    item = item,
                    selectedAnime = selectedAnime,
                    firstAnime = firstAnime,
                    showDetailDialog = showDetailDialog
                )
            })
            is UnifiedSearchItem.Manga -> MediaSearchResultCard(isAnime = false, animeItem = null, mangaItem = item.item, savedProgress = mangaTrackMap[item.item.id], preferEnglishTitles = preferEnglishTitles, onClick = remember(onMangaClick, item.item) {
                MangaClickAction(
                    onMangaClick = onMangaClick,
                    manga = item.item
                )
            })
        }
    }
}
