/*
 * Renders one cell of the anime search grid. It looks up the anime at the given index and pairs it
 * with its entry from savedAnimeMap. It then gives the card a click action that writes into the
 * shared selection and dialog states.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.lanvilix.tensei.data.models.ExploreAnime

/**
 * The three MutableState fields are passed in by the caller, so the click action changes selection
 * and dialog visibility outside this cell.
 */
internal class AnimeSearchGridItem(
    private val items: List<ExploreAnime>,
    private val savedAnimeMap: Map<Int, String>,
    private val preferEnglishTitles: Boolean,
    private val keyboardController: SoftwareKeyboardController,
    private val selectedAnime: MutableState<ExploreAnime?>,
    private val firstAnime: MutableState<ExploreAnime?>,
    private val showDetailDialog: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws, so this list must match the item count the grid was
        // given.
        val anime = items[index]
        // Keyed on the controller and the anime, the click action is kept across recompositions
        // and rebuilt only when either changes. An id missing from savedAnimeMap passes null
        // progress.
        SearchResultCard(anime = anime, onClick = remember(keyboardController, anime) {
            AnimeSelectionAction(
                keyboardController = keyboardController,
                anime = anime,
                selectedAnime = selectedAnime,
                firstAnime = firstAnime,
                showDetailDialog = showDetailDialog
            )
        }, animeAiringProgress = savedAnimeMap[anime.id], preferEnglishTitles = preferEnglishTitles)
    }
}
