/*
 * Shows an anime's episodes as a full-screen sheet that can be dragged down to close.
 * EpisodeSelection takes cached TMDB titles from the view model and fetches them on the IO
 * dispatcher only when none are cached. Once titles exist, it scrolls an airing anime to its
 * latest released episode. Each EpisodeRow finds its title by episode number and passes play and
 * download taps on by that number. The sheet's vertical position is the sum of two Animatables,
 * and both are handed to DismissDragHandler.
 */
package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.TmdbEpisode
import com.lanvilix.tensei.ui.screens.player.sanitizeEpisodeTitle
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The episode sheet of an anime: its released episodes with their TMDB titles (cached ones first), a tick on
 * those the list progress counts as watched, play and download per episode. An airing anime opens at its latest
 * released episode. Dragging the sheet down far enough dismisses it.
 */
@Composable
fun EpisodeSelection(
    anime: AnimeMedia,
    viewModel: MainViewModel,
    onPlayEpisode: (Int) -> Unit,
    onDownloadEpisode: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // latestEpisode wins over totalEpisodes, so an airing show lists only what has aired. With
    // neither known the count is 0, and the rows below are empty because 1..0 has no elements.
    val released = anime.latestEpisode ?: anime.totalEpisodes ?: 0
    // Keyed by anime.id, so switching anime reseeds the state from the cache. A null value means
    // titles are not loaded yet and shows the spinner.
    val tmdbEpisodes = remember(anime.id) { mutableStateOf(viewModel.getCachedTmdbEpisodes(anime.id)) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val offsetY = remember { Animatable(0f) }
    val dismissSlideOffset = remember { Animatable(0f) }
    // Fetches only on a cache miss and off the main thread. Once the stored result is non-null,
    // the spinner gives way to rows.
    LaunchedEffect(anime.id) {
        if (tmdbEpisodes.value == null) {
            tmdbEpisodes.value = withContext(Dispatchers.IO) {
                viewModel.fetchTmdbEpisodes(anime.title, anime.id, anime.year, anime.format)
            }
        }
    }
    // Keyed on whether titles exist, so it runs once loading finishes, or at once when they were
    // cached. It must wait for that point, because while loading the list holds only the header,
    // spinner and spacer items. A finished show, whose latestEpisode is null, stays at the top.
    LaunchedEffect(tmdbEpisodes.value != null) {
        if (tmdbEpisodes.value != null && anime.latestEpisode != null && released > 0) scrollToReleasedItem(listState, released)
    }
    // The two offsets add up: a 120px drag with no slide moves the sheet down 120px, rounded to
    // whole pixels.
    Column(
        Modifier.fillMaxSize()
            .offset { IntOffset(0, (offsetY.value + dismissSlideOffset.value).roundToInt()) }
            .background(MaterialTheme.colorScheme.surface)
            .pointerInput(Unit, DismissDragHandler(scope, offsetY, DISMISS_THRESHOLD, dismissSlideOffset, onDismiss)),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(anime.titleEnglish ?: anime.title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = onDismiss, content = EpisodeSelectionComposables.closeIcon)
        }
        LazyColumn(Modifier.weight(1f), state = listState) {
            item { Text("$released episodes", Modifier.padding(horizontal = 16.dp)) }
            val titles = tmdbEpisodes.value
            if (titles == null) {
                item(content = EpisodeSelectionComposables.loadingItem)
            } else {
                // Episode numbers double as keys, so rows keep their identity when the titles
                // change. Watched means at or below the list progress: with progress 5, episodes 1
                // to 5 get the tick.
                items((1..released).toList(), key = { it }) { episode ->
                    EpisodeRow(episode, titles, episode <= anime.progress, onPlayEpisode, onDownloadEpisode)
                }
            }
            item(content = EpisodeSelectionComposables.bottomSpacerItem)
        }
        TextButton(onClick = onDismiss, Modifier.align(Alignment.End).padding(8.dp), content = EpisodeSelectionComposables.closeButtonContent)
    }
}

@Composable
private fun EpisodeRow(
    episode: Int,
    titles: List<TmdbEpisode>,
    watched: Boolean,
    onPlayEpisode: (Int) -> Unit,
    onDownloadEpisode: (Int) -> Unit,
) {
    // Matches by episode number, not list position, so gaps in the TMDB data don't shift titles. A
    // missing entry, or one that sanitizeEpisodeTitle maps to null, falls back to "Episode N".
    val title = sanitizeEpisodeTitle(titles.firstOrNull { it.episode == episode }?.title) ?: "Episode $episode"
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("$episode", style = MaterialTheme.typography.labelLarge)
        Text(title, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (watched) EpisodeSelectionComposables.watchedIcon()
        IconButton(onClick = { onDownloadEpisode(episode) }, content = EpisodeSelectionComposables.downloadIcon)
        IconButton(onClick = { onPlayEpisode(episode) }, content = EpisodeSelectionComposables.rowPlayIcon)
    }
}

/**
 * The dismiss threshold handed to DismissDragHandler along with offsetY, whose value is applied as
 * pixels.
 */
private const val DISMISS_THRESHOLD = 300f
