/*
 * The grid calls invoke with its item scope and an index, and the cell is drawn from the list
 * captured here. The list, progress, offset and title preference are fixed per instance, so new
 * values require a new instance.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvilix.tensei.data.models.MangaExploreMedia

// Per-item composable for the grid: a manga card wrapped in a box that carries the
// item animation and the category card transform.
class ItemContent(
        private val items: List<MangaExploreMedia>,
        private val gridState: androidx.compose.foundation.lazy.grid.LazyGridState,
        private val cinematicProgress: Float,
        private val translationYOffset: Float,
        private val isScrollingState: State<Boolean>,
        private val preferEnglishTitles: Boolean,
        private val onMangaClick: (MangaExploreMedia) -> Unit,
    ) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, otherwise this throws.
        val manga = items[index]
        // Reading isScrollingState.value here subscribes this item, so it recomposes whenever the
        // scrolling flag changes.
        val transformModifier = rememberCategoryCardTransform(
            index,
            gridState,
            isScrollingState.value,
            cinematicProgress,
            translationYOffset,
        )
        // animateItem is only available on LazyGridItemScope, hence the with block around the box.
        with(scope) {
            Box(
                modifier = Modifier
                    .animateItem()
                    .then(transformModifier),
                contentAlignment = Alignment.TopStart,
            ) {
                ExploreCategoryMangaCard(
                    manga = manga,
                    preferEnglishTitles = preferEnglishTitles,
                    onClick = remember(onMangaClick, manga) { { onMangaClick(manga) } },
                )
            }
        }
    }
}
