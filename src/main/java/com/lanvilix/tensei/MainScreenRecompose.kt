/*
 * Re-invokes the MainScreen composable with the caller's model, display and sync flags, login
 * state and Composer, and keeps a private helper that writes episode stream data into a Compose
 * state holder.
 */
package com.lanvilix.tensei

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.DetailedAnimeData
import com.lanvilix.tensei.data.models.EpisodeStreams
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.TorrentEngine
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient

/**
 * Replaces the held value wholesale, and null clears it; Compose readers of this state see the new
 * value on their next recomposition.
 */
private fun setEpisodeStreams(state: MutableState<EpisodeStreams?>, streams: EpisodeStreams?) {
    state.value = streams
}

// Recomposition entry point: re-runs MainScreen with the same arguments.
fun recomposeMainScreen(model: MainViewModel, isOled: Boolean, showStatusColors: Boolean, showAnimeCardButtons: Boolean, showMangaCardButtons: Boolean, showMangaStatusColors: Boolean, preventScheduleSync: Boolean, preferEnglishTitles: Boolean, isLoggedIn: Boolean, changed: Int, composer: Composer, force: Int) {
    // ORing with 0b1 sets the lowest bit of the change mask before updateChangedFlags processes
    // it, so 0b110 becomes 0b111 and 0b111 stays 0b111.
    MainScreen(model, isOled, showStatusColors, showAnimeCardButtons, showMangaCardButtons, showMangaStatusColors, preventScheduleSync, preferEnglishTitles, isLoggedIn, composer, updateChangedFlags(changed or 0b1))
}
