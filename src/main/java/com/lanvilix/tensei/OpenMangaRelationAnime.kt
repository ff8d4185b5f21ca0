/*
 * Fetches details for an anime linked from a manga relation. On success, it selects that anime and
 * moves from the manga detail screen to the detailed anime screen. The caller's callbacks run in
 * order: the selection is set, the manga screen is hidden, then the anime screen is shown. A null
 * result or a failed fetch leaves all three untouched and shows a toast instead.
 */
package com.lanvilix.tensei

import android.content.Context

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.MangaRelation
import com.lanvilix.tensei.util.toast

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun openMangaRelationAnime(
    viewModel: MainViewModel,
    relation: MangaRelation,
    context: Context,
    setSelectedAnime: (AnimeMedia?) -> Unit,
    setShowMangaDetailScreen: (Boolean) -> Unit,
    setShowDetailedAnimeScreen: (Boolean) -> Unit
) {
            try {
                delay(100.milliseconds)
                val data = viewModel.fetchDetailedAnimeData(relation.id)
                if (data != null) {
                    // The positional 0, "" and 0 fill fields that the fetched data does not
                    // supply, and status falls back to "" when the fetched value is null.
                    setSelectedAnime(AnimeMedia(
                        id = data.id, title = data.title, titleEnglish = data.titleEnglish,
                        cover = data.cover, banner = data.banner, 0, totalEpisodes = data.episodes,
                        latestEpisode = data.latestEpisode, status = data.status ?: "",
                        averageScore = data.averageScore, genres = data.genres, "", 0, year = data.year,
                        malId = data.malId
                    ))
                    setShowMangaDetailScreen(false)
                    setShowDetailedAnimeScreen(true)
                } else context.toast("Anime not found")
            } catch (e: Exception) { if (e is CancellationException) throw e; context.toast("Anime not found") }
        }
