/*
 * Runs a one-time timestamp lookup for the current episode once its real length is known, and
 * skips it when the AnimeKai timestamps are already complete. The shared MutableState flags show
 * the UI that a fetch is in progress and stop the lookup from repeating across recompositions.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.api.AnimeSkipService
import com.lanvilix.tensei.data.models.EpisodeTimestamps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun fetchAndStoreTimestamps(
    animekaiTimestamps: EpisodeTimestamps?,
    actualEpisodeLength: MutableState<Int?>,
    hasFetchedTimestamps: MutableState<Boolean>,
    isFetchingTimestamps: MutableState<Boolean>,
    malId: Int,
    animeSkipService: AnimeSkipService,
    currentEpisode: Int,
    animeName: String,
    animeYear: Int?,
    animeId: Int,
    episodeTimestamps: MutableState<EpisodeTimestamps?>
) {
    // Restarts whenever the measured length or the AnimeKai timestamps change, and the
    // hasFetchedTimestamps guard keeps later restarts from fetching again.
    LaunchedEffect(actualEpisodeLength.value, animekaiTimestamps) {
        // A null length means the player has not reported a duration yet, so nothing runs until it
        // does.
        val episodeLength = actualEpisodeLength.value ?: return@LaunchedEffect
        if (hasFetchedTimestamps.value) return@LaunchedEffect

        // AnimeKai already provided timestamps, so no lookup is needed
        val hasCompleteAnimeKaiTimestamps = animekaiTimestamps?.hasTimestamps() == true
        if (hasCompleteAnimeKaiTimestamps) {
            hasFetchedTimestamps.value = true
            return@LaunchedEffect
        }

        isFetchingTimestamps.value = true

        // The lookup runs off the main thread and is given episodeTimestamps along with the
        // measured length.
        withContext(Dispatchers.IO) {
            loadEpisodeTimestamps(
                malId,
                animeSkipService,
                currentEpisode,
                episodeLength,
                animeName,
                animeYear,
                animeId,
                episodeTimestamps
            )
        }

        // Both flags are set only after the IO block returns, so a cancelled effect leaves
        // hasFetchedTimestamps false and a later launch can try again.
        isFetchingTimestamps.value = false
        hasFetchedTimestamps.value = true
    }
}
