/*
 * Draws one lazy-grid cell as a search result card for the manga at index i, with its tracking
 * status looked up by manga id.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.lanvilix.tensei.data.models.MangaExploreMedia

class SearchMangaGridItem(
    private val items: List<Any?>,
    private val preferEnglishTitles: Boolean,
    private val mangaTrackMap: Map<Int, String?>,
    private val onMangaClick: (MangaExploreMedia) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(i: Int) {
        // A non-manga entry at i throws a ClassCastException.
        val media = items[i] as MangaExploreMedia
        SearchResultCard(
            null,
            title =
                if (preferEnglishTitles && !media.title.english.isNullOrBlank()) {
                    media.title.english
                } else {
                    media.title.romaji ?: "Unknown"
                },
            cover =
                media.coverImage?.large
                    ?: media.coverImage?.medium
                    ?: "",
            format = media.format,
            score = media.averageScore,
            trackStatus = mangaTrackMap[media.id],
            onClick = { onMangaClick(media) },
        )
    }
}
