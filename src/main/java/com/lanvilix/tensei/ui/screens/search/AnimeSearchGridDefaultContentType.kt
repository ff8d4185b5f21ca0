package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.ExploreAnime

// Default content type for grid items: none.
internal object AnimeSearchGridDefaultContentType : (ExploreAnime) -> Any? {
    /**
     * Every anime gets the same null type, so all cells share one reuse pool.
     */
    override fun invoke(item: ExploreAnime): Any? = null
}
