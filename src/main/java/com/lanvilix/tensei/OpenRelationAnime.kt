/*
 * Fetches full details for an anime reached through an anime relation. When found, it clears the
 * current card bounds and makes that anime the selected one. Unlike the explore and manga relation
 * paths, it toggles no screen flag, so the showing screen stays open and only the selection
 * changes. It waits 100 ms before the view model fetch.
 */
package com.lanvilix.tensei

import android.content.Context
import android.util.Log

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.util.toast

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

internal suspend fun openRelationAnime(
    viewModel: MainViewModel,
    relation: AnimeRelation,
    context: Context,
    setCurrentCardBounds: (MainViewModel.CardBounds?) -> Unit,
    setSelectedAnime: (AnimeMedia?) -> Unit
) {
            // Null data and any thrown exception but a cancellation end in the same toast, and the
            // selection stays unchanged.
            try {
                // Cancellation during this delay or the fetch still propagates out of the
                // function, because the catch below rethrows CancellationException.
                delay(100.milliseconds)
                val data = viewModel.fetchDetailedAnimeData(relation.id)
                Log.d("RecClick", "SELECTED relation fetch: ${if (data != null) "OK" else "NULL"}")
                if (data != null) {
                    setCurrentCardBounds(null)
                    setSelectedAnime(AnimeMedia(
                        id = data.id, title = data.title, titleEnglish = data.titleEnglish,
                        cover = data.cover, banner = data.banner, 0, totalEpisodes = data.episodes,
                        latestEpisode = data.latestEpisode, status = data.status ?: "",
                        averageScore = data.averageScore, genres = data.genres, "", 0, year = data.year,
                        malId = data.malId
                    ))
                }
                else context.toast("Anime not found")
            } catch (e: Exception) { if (e is CancellationException) throw e; context.toast("Anime not found") }
        }
