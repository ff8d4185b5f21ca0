package com.lanvilix.tensei

import android.content.Context

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.MangaRelation
import com.lanvilix.tensei.util.toast

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * Same steps as openMangaRelationAnime: fetch, select, then swap manga detail for anime detail.
 */
private suspend fun openMangaRelationAnimeCopy(
    viewModel: MainViewModel,
    relation: MangaRelation,
    context: Context,
    setSelectedAnime: (AnimeMedia?) -> Unit,
    setShowMangaDetailScreen: (Boolean) -> Unit,
    setShowDetailedAnimeScreen: (Boolean) -> Unit
) {
        try {
            // Every call waits at least 100 ms before the fetch starts.
            delay(100.milliseconds)
            // On null data or an exception only a toast appears, and the selection and screens
            // stay unchanged.
            val data = viewModel.fetchDetailedAnimeData(relation.id)
            if (data != null) {
                setSelectedAnime(AnimeMedia(
                    id = data.id, title = data.title, titleEnglish = data.titleEnglish,
                    cover = data.cover, banner = data.banner, 0, episodes = data.episodes,
                    latestEpisode = data.latestEpisode, status = data.status ?: "",
                    averageScore = data.averageScore, genres = data.genres, "", 0, year = data.year,
                    malId = data.malId
                ))
                setShowMangaDetailScreen(false)
                setShowDetailedAnimeScreen(true)
            } else context.toast("Anime not found")
        } catch (e: Exception) { context.toast("Anime not found") }
    }
