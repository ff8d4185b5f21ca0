/*
 * Restores the cached manga explore data first, then fetches fresh data, always in that order.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.viewmodel.fetchMangaExplore
import com.lanvilix.tensei.viewmodel.restoreMangaExploreFromCache

suspend fun loadMangaExplore(model: MainViewModel) {
    model.restoreMangaExploreFromCache()
    model.fetchMangaExplore()
}
