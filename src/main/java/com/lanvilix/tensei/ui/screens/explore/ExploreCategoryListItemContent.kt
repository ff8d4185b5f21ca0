/*
 * Renders one cell of an explore-category grid. It joins the grid's item placement animation with
 * a card transform computed from the cell's index, grid state and scroll progress. Inside a
 * top-start Box it draws the anime card, looks up the card's watching status by anime id and binds
 * both click callbacks to this anime.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvilix.tensei.data.models.ExploreAnime

@Composable
internal fun LazyGridItemScope.ExploreCategoryListItemContent(
    anime: ExploreAnime,
    index: Int,
    gridState: LazyGridState,
    cinematicProgress: Float,
    translationYOffset: Float,
    isScrolling: Boolean,
    animeStatusMap: Map<Int, String>,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    onAnimeClick: (ExploreAnime, Int) -> Unit,
    onBookmarkClick: (ExploreAnime) -> Unit,
) {
    // The placement animation comes before the card transform in the chain, so the transform is
    // applied inside it.
    val animateModifier = Modifier.animateItem()
    val cardAnimationModifier = rememberCategoryCardTransform(
        index = index,
        gridState = gridState,
        isScrolling = isScrolling,
        cinematicProgress = cinematicProgress,
        translationYOffset = translationYOffset,
    )

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = animateModifier.then(cardAnimationModifier),
    ) {
        // A missing map entry yields a null watchingStatus. Remembering the lambdas keyed on
        // callback and anime keeps them stable across recompositions.
        ExploreCategoryAnimeCard(
            anime = anime,
            watchingStatus = animeStatusMap[anime.id],
            showStatusColors = showStatusColors,
            preferEnglishTitles = preferEnglishTitles,
            onClick = remember(onAnimeClick, anime) { { value: Int -> onAnimeClick(anime, value) } },
            onBookmarkClick = remember(onBookmarkClick, anime) { { onBookmarkClick(anime) } },
        )
    }
}
