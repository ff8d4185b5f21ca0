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
 * This only replaces the stored reference; a Job already held keeps running unless it is cancelled
 * elsewhere.
 */
private fun setJobState78(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

/**
 * Each setter writes one snapshot state, so composables that read that state during composition
 * are invalidated and recompose.
 */
fun setStringState81(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState84(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setEpisodeStreamsState90(state: MutableState<EpisodeStreams?>, streams: EpisodeStreams?) {
    state.value = streams
}

fun setStringState93(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState99(state: MutableState<String>, s: String) {
    state.value = s
}

fun setStringState102(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * intValue writes the primitive directly, so this avoids the boxing that a MutableState<Int> write
 * needs.
 */
fun setIntState105(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setStringState111(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState114(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setIntState123(state: MutableIntState, i: Int) {
    state.intValue = i
}

fun setQualityOptionsState126(state: MutableState<List<QualityOption>>, list: List<QualityOption>) {
    state.value = list
}

fun setStringState129(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * longValue stores the primitive Long without boxing, like intValue does for Int.
 */
private fun setLongState132(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun setVideosState135(state: MutableState<List<Video>>, list: List<Video>) {
    state.value = list
}

private fun setHostersState138(state: MutableState<List<Hoster>>, list: List<Hoster>) {
    state.value = list
}

private fun setExtensionStreamResultState147(state: MutableState<MainViewModel.ExtensionStreamResult>, result: MainViewModel.ExtensionStreamResult) {
    state.value = result
}

/**
 * The whole client is replaced at once, so later reads of this state see the new client, headers
 * and settings together.
 */
private fun setOkHttpClientState153(state: MutableState<OkHttpClient>, client: OkHttpClient) {
    state.value = client
}

private fun setHeadersState156(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun setStringState159(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState162(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setIntState165(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setServerInfosState168(state: MutableState<List<ServerInfo>>, list: List<ServerInfo>) {
    state.value = list
}

private fun setStreamEntriesState171(state: MutableState<List<StreamEntry>>, list: List<StreamEntry>) {
    state.value = list
}

private fun setStringState174(state: MutableState<String>, s: String) {
    state.value = s
}

fun setTracksState177(state: MutableState<List<Track>>, list: List<Track>) {
    state.value = list
}

private fun setExtensionStreamResultState180(state: MutableState<MainViewModel.ExtensionStreamResult>, result: MainViewModel.ExtensionStreamResult) {
    state.value = result
}

private fun setEngineListenerState184(
    state: MutableState<TorrentEngine.EngineListener>,
    listener: TorrentEngine.EngineListener,
) {
    state.value = listener
}

fun setLongState187(state: MutableLongState, l: Long) {
    state.longValue = l
}

/**
 * This targets MutableState<Int>, so each value is boxed; it is not interchangeable with the
 * MutableIntState setters, since the two state types differ.
 */
private fun setIntegerState193(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun setIntegerState196(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun setIntegerState199(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun setIntegerState202(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

/**
 * state is the holder and state1 the new value, so swapping the arguments will not compile only
 * when the types differ, and here they both involve OverlayState.
 */
fun setOverlayState205(state: MutableState<OverlayState>, state1: OverlayState) {
    state.value = state1
}

fun setDetailedAnimeDataState217(state: MutableState<DetailedAnimeData>, data: DetailedAnimeData) {
    state.value = data
}

private fun setStringState226(state: MutableState<String>, s: String) {
    state.value = s
}

fun setAnimeMediaState229(state: MutableState<AnimeMedia>, media: AnimeMedia) {
    state.value = media
}

fun setCardBoundsState235(state: MutableState<MainViewModel.CardBounds>, bounds: MainViewModel.CardBounds) {
    state.value = bounds
}

private fun setStringState241(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState244(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setImageVectorState247(state: MutableState<ImageVector>, vector: ImageVector) {
    state.value = vector
}

private fun setAnimeListState250(state: MutableState<List<AnimeMedia>>, list: List<AnimeMedia>) {
    state.value = list
}

private fun setIntState256(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setFloatState259(state: MutableState<Float>, f: Float) {
    state.value = f
}

private fun setMangaListState262(state: MutableState<List<MangaMedia>>, list: List<MangaMedia>) {
    state.value = list
}

private fun setMangaOverlayState274(state: MutableState<MangaOverlay>, overlay: MangaOverlay) {
    state.value = overlay
}

private fun setMangaOverlayListState277(state: MutableState<List<MangaOverlay>>, list: List<MangaOverlay>) {
    state.value = list
}

// Recomposition entry point: re-runs MainScreen with the same arguments.
fun mainScreenUpdate400(model: MainViewModel, userDataPreferences: Boolean, streamPreferences: Boolean, animeDataPreferences: Boolean, trackingService: Boolean, playerControlService: Boolean, pip: Boolean, saveWatchHistoryPreferences: Boolean, playerPreferences: Boolean, changed: Int, composer: Composer, changed1: Int) {
    // Setting bit 0 of the changed flags makes this call recompose instead of skipping on
    // unchanged arguments, and updateChangedFlags rewrites the per-parameter bits for the new
    // call.
    MainScreen(model, userDataPreferences, streamPreferences, animeDataPreferences, trackingService, playerControlService, pip, saveWatchHistoryPreferences, playerPreferences, composer, updateChangedFlags(changed or 0b1))
}
