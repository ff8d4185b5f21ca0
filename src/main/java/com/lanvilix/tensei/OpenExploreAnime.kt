/*
 * Looks up full details for an explored anime by its id. When the details are found, it makes that
 * anime the selected one and opens the detailed screen; otherwise it shows a toast. State owned
 * elsewhere changes only through the caller's three callbacks, which fire in a fixed order: card
 * bounds are cleared, then the selection is set, then the screen is shown. It waits 100 ms before
 * fetching.
 */
package com.lanvilix.tensei

import android.content.Context
import android.util.Log

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun openExploreAnime(
    viewModel: MainViewModel,
    anime: ExploreAnime,
    context: Context,
    setCurrentCardBounds: (MainViewModel.CardBounds?) -> Unit,
    setSelectedAnime: (AnimeMedia?) -> Unit,
    setShowDetailedAnimeScreen: (Boolean) -> Unit
) {
            // Catching Exception but rethrowing CancellationException keeps coroutine cancellation
            // working, so only real failures or a null result end in the "Anime not found" toast
            // and leave state untouched.
            try {
                delay(100.milliseconds)
                val data = viewModel.fetchDetailedAnimeData(anime.id)
                Log.d("RecClick", "SELECTED fetch result: ${if (data != null) "OK id=${data.id}" else "NULL"}")
                if (data != null) {
                    setCurrentCardBounds(null)
                    setSelectedAnime(AnimeMedia(
                        id = data.id, title = data.title, titleEnglish = data.titleEnglish,
                        cover = data.cover, banner = data.banner, 0, totalEpisodes = data.episodes,
                        latestEpisode = data.latestEpisode, status = data.status ?: "",
                        averageScore = data.averageScore, genres = data.genres, "", 0, year = data.year,
                        malId = data.malId
                    ))
                    setShowDetailedAnimeScreen(true)
                }
                else context.toast("Anime not found")
            } catch (e: Exception) { if (e is CancellationException) throw e; context.toast("Anime not found") }
        }
