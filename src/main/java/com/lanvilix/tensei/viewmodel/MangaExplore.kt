package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.MangaExploreMedia

/** The manga explore rows: name, AniList sort and, for some, the status the manga must have. */
private val MANGA_EXPLORE_CATEGORIES = listOf(
    Triple("Trending Manga", "TRENDING_DESC", null),
    Triple("Popular Manga", "POPULARITY_DESC", null),
    Triple("Publishing Now", "POPULARITY_DESC", "RELEASING"),
)
private const val MANGA_EXPLORE_CACHE = "manga_explore_cache.json"

/** Shows the manga rows saved by the last load while nothing is shown yet. */
fun MainViewModel.restoreMangaExploreFromCache() {
    if (_mangaExplore.value.isEmpty()) readCache<Map<String, List<MangaExploreMedia>>>(MANGA_EXPLORE_CACHE)?.let { _mangaExplore.value = it }
}

/** Loads the manga rows and saves them for the next start; when none loads, what is shown stays. */
suspend fun MainViewModel.fetchMangaExplore() {
    val rows = MANGA_EXPLORE_CATEGORIES.mapNotNull { (name, sort, status) ->
        repository.fetchMangaExploreMedia(sort, status)?.takeIf { it.isNotEmpty() }?.let { name to it }
    }
    if (rows.isEmpty()) return
    _mangaExplore.value = rows.toMap()
    writeCache(MANGA_EXPLORE_CACHE, _mangaExplore.value)
}
