package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.MangaExploreMedia

/**
 * One cell of the combined anime and manga results.
 */
sealed class UnifiedSearchItem {
    data class Anime(val item: ExploreAnime) : UnifiedSearchItem()

    data class Manga(val item: MangaExploreMedia) : UnifiedSearchItem()
}
