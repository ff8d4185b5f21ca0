/*
 * Provides one-line accessors for Compose state holders: nearly every function here returns or
 * assigns the value of a single MutableState, MutableIntState or MutableLongState. The holders'
 * types cover stream data (videos, hosters, tracks, servers, torrent stream entries, extension
 * results), an OkHttp client and headers, overlays, manga lists, a card position, an icon and many
 * Boolean flags. Most accessors are private, so only this file can call them. The internal
 * writers, and the title-cleanup wrapper at the end, can also be called from other files of the
 * module. None of them checks or changes a value on the way through.
 */
package com.lanvilix.tensei

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.DetailedAnimeData
import com.lanvilix.tensei.data.models.EpisodeStreams
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.ui.screens.player.sanitizeEpisodeTitle
import com.lanvilix.tensei.viewmodel.clearAnimeExtensionStreamCaches
import com.lanvilix.tensei.viewmodel.invalidateStreamCache
import com.lanvilix.tensei.viewmodel.removeFromVideoCache
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient

/**
 * These helpers each read or write one Compose state holder and add no logic of their own. A read
 * made during composition subscribes the caller to that holder, so the caller recomposes when the
 * value changes.
 */
private fun readIntState4(state: MutableIntState): Int = state.intValue

/**
 * Returns the held Set reference itself; this function builds no copy.
 */
private fun readSetState7(state: MutableState<Set<Int>>): Set<Int> = state.value

/**
 * In the read/write pairs, a write replaces the value, and composables that read the old value
 * during composition are invalidated and recompose.
 */
private fun readBooleanState10(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsLoading(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal, unlike most writers here, so other files in the module can set this loading flag.
 */
internal fun writeIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIsPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun writeIsPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState50(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState51(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A nullable Long holder, unlike the MutableLongState read further down, which always holds a
 * primitive Long and cannot be null.
 */
private fun readLongState53(state: MutableState<Long?>): Long? = state.value

private fun readSearchQuery(state: MutableState<String?>): String? = state.value

private fun readStringState59(state: MutableState<String?>): String? = state.value

private fun readStringState62(state: MutableState<String?>): String? = state.value

private fun readAnimeMediaState65(state: MutableState<AnimeMedia?>): AnimeMedia? = state.value

/**
 * MutableIntState keeps a primitive Int, so intValue reads it without boxing.
 */
private fun readCurrentEpisode(state: MutableIntState): Int = state.intValue

private fun readIntState71(state: MutableIntState): Int = state.intValue

private fun readBooleanState74(state: MutableState<Boolean>): Boolean = state.value

/**
 * One of the few internal writers; the holder itself still belongs to whoever created it.
 */
internal fun writeBooleanState75(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only returns the Job; reading it does not start, join or cancel it.
 */
private fun readJobState77(state: MutableState<Job?>): Job? = state.value

private fun readStringState80(state: MutableState<String?>): String? = state.value

private fun readStringState83(state: MutableState<String?>): String? = state.value

private fun readBooleanState86(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState87(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEpisodeStreams(state: MutableState<EpisodeStreams?>): EpisodeStreams? = state.value

private fun readStringState92(state: MutableState<String?>): String? = state.value

private fun readPrefetched(state: MutableState<Boolean>): Boolean = state.value

private fun writePrefetched(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState98(state: MutableState<String?>): String? = state.value

private fun readStringState101(state: MutableState<String?>): String? = state.value

private fun readIntState104(state: MutableIntState): Int = state.intValue

private fun readBooleanState107(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState108(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState110(state: MutableState<String?>): String? = state.value

private fun readStringState113(state: MutableState<String?>): String? = state.value

private fun readBooleanState116(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState117(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState119(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState120(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntState122(state: MutableIntState): Int = state.intValue

private fun readQualityListState125(state: MutableState<List<QualityOption>?>): List<QualityOption>? = state.value

private fun readStringState128(state: MutableState<String?>): String? = state.value

/**
 * longValue reads the primitive value of a MutableLongState without boxing.
 */
private fun readLongState131(state: MutableLongState): Long = state.longValue

private fun readVideoListState134(state: MutableState<List<Video>?>): List<Video>? = state.value

private fun readHosters(state: MutableState<List<Hoster>?>): List<Hoster>? = state.value

private fun readBooleanState140(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState141(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState143(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState144(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExtensionStreamResultState146(
    state: MutableState<MainViewModel.ExtensionStreamResult?>
): MainViewModel.ExtensionStreamResult? = state.value

private fun readBooleanState149(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal, so callers outside this file can set the flag.
 */
internal fun writeBooleanState150(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the stored client, or null when none has been stored; nothing here creates a client.
 */
private fun readHttpClient(state: MutableState<OkHttpClient?>): OkHttpClient? = state.value

/**
 * Null and an empty map are different values here; this accessor passes either through unchanged.
 */
private fun readHeaders(state: MutableState<Map<String, String>?>): Map<String, String>? = state.value

private fun readStringState158(state: MutableState<String?>): String? = state.value

private fun readStringState161(state: MutableState<String?>): String? = state.value

private fun readIntState164(state: MutableIntState): Int = state.intValue

private fun readServerList(state: MutableState<List<ServerInfo>?>): List<ServerInfo>? = state.value

private fun readStreamList(state: MutableState<List<StreamEntry>?>): List<StreamEntry>? = state.value

private fun readStringState173(state: MutableState<String?>): String? = state.value

private fun readTrackListState176(state: MutableState<List<Track>?>): List<Track>? = state.value

private fun readExtensionResult(
    state: MutableState<MainViewModel.ExtensionStreamResult?>
): MainViewModel.ExtensionStreamResult? = state.value

private fun readEngineListenerState183(
    state: MutableState<TorrentEngine.EngineListener?>
): TorrentEngine.EngineListener? = state.value

private fun readTorrentFileSize(state: MutableLongState): Long = state.longValue

private fun readBooleanState189(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState190(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * These Int? readers keep null apart from 0, so callers must handle both cases.
 */
private fun readIntegerState192(state: MutableState<Int?>): Int? = state.value

private fun readIntegerState195(state: MutableState<Int?>): Int? = state.value

private fun readIntegerState198(state: MutableState<Int?>): Int? = state.value

private fun readIntegerState201(state: MutableState<Int?>): Int? = state.value

/**
 * Never null; OverlayState.None is the value that stands for "no overlay".
 */
private fun readOverlayState(state: MutableState<OverlayState>): OverlayState = state.value

/**
 * The read and write pair for the exit-confirmation flag; writing true or false replaces the held
 * value.
 */
private fun readConfirmExit(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmExit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState210(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState211(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState213(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState214(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns null until a DetailedAnimeData has been stored in the holder.
 */
private fun readDetailedAnimeDataState216(state: MutableState<DetailedAnimeData?>): DetailedAnimeData? = state.value

private fun readBooleanState219(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState220(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState222(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState223(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState225(state: MutableState<String?>): String? = state.value

private fun readAnimeMediaState228(state: MutableState<AnimeMedia?>): AnimeMedia? = state.value

private fun readBooleanState231(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal writer; a read made outside composition, such as in a click handler, does not
 * subscribe, so only reads made during composition recompose on this write.
 */
internal fun writeBooleanState232(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the stored card bounds, or null when none are held.
 */
private fun readCardBoundsState234(state: MutableState<MainViewModel.CardBounds?>): MainViewModel.CardBounds? =
    state.value

private fun readBooleanState237(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState238(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState240(state: MutableState<String?>): String? = state.value

private fun readStringState243(state: MutableState<String?>): String? = state.value

private fun readImageVectorState246(state: MutableState<ImageVector?>): ImageVector? = state.value

private fun readAnimeListState249(state: MutableState<List<AnimeMedia>?>): List<AnimeMedia>? = state.value

private fun readBooleanState252(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState253(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntState255(state: MutableIntState): Int = state.intValue

private fun readFloatState258(state: MutableState<Float?>): Float? = state.value

/**
 * Never null; an empty list is the empty case.
 */
private fun readMangaMediaListState261(state: MutableState<List<MangaMedia>>): List<MangaMedia> = state.value

private fun readBooleanState264(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal, so it can be called from other files of the module.
 */
internal fun writeBooleanState265(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState267(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState268(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBooleanState270(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState271(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The held MangaOverlay is non-null; the list reader below returns a non-null list, which may be
 * empty.
 */
private fun readMangaOverlayState273(state: MutableState<MangaOverlay>): MangaOverlay = state.value

private fun readMangaOverlayListState276(state: MutableState<List<MangaOverlay>>): List<MangaOverlay> = state.value

/**
 * Exposes the player's title cleanup to code outside this file without changing it.
 */
internal fun mainScreenSanitizeEpisodeTitle(s: String): String = sanitizeEpisodeTitle(s)

