/*
 * Resets the player screen's per-item state, stops and clears the ExoPlayer, then loads one media
 * item and prepares it. The item is built from the video URL, a mime type guessed from URL
 * substrings, and subtitle configurations. A pending seek position takes priority over the saved
 * one. The chosen start is also written into the current position and slider state, so the UI
 * matches before the player reports progress.
 */
package com.lanvilix.tensei.ui.screens.player

import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer

import eu.kanade.tachiyomi.animesource.model.Track

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay

import okhttp3.OkHttpClient

@Suppress("LongParameterList")
suspend fun preparePlayback(
    exoPlayer: ExoPlayer,
    videoUrl: String,
    referer: String,
    subtitleUrl: String?,
    subtitleTracks: List<Track>,
    savedPosition: Long,
    hasTriggeredPrefetch: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    pendingSeekPosition: Long?,
    hasRestoredPosition: MutableState<Boolean>,
    hasSkippedIntro: MutableState<Boolean>,
    hasSkippedOutro: MutableState<Boolean>,
    introEnteredTime: MutableLongState,
    creditsEnteredTime: MutableLongState,
    isChangingServer: MutableState<Boolean>,
    hasPlaybackStarted: MutableState<Boolean>,
    bufferedPosition: MutableLongState,
    maxBufferedPosition: MutableLongState,
    isOffline: MutableState<Boolean>,
    seekRetryCount: MutableIntState,
    isInitialLoading: MutableState<Boolean>,
    subtitlesEnabled: MutableState<Boolean>,
    selectedSubtitleIndex: MutableIntState,
    hasTriggeredProgressUpdate: MutableState<Boolean>,
    currentPosition: MutableLongState,
    sliderValue: MutableFloatState,
    extensionOkHttpClient: OkHttpClient?,
    extensionVideoHeaders: Map<String, String>
) {
    // Each flag that tracks the previous item (skips, buffering, retries, errors) returns to its
    // start value, so the new item is judged fresh. isInitialLoading stays true until other code
    // clears it.
    hasError.value = false
    playbackError.value = null
    hasRestoredPosition.value = false
    hasSkippedIntro.value = false
    hasSkippedOutro.value = false
    introEnteredTime.longValue = 0L
    creditsEnteredTime.longValue = 0L
    hasTriggeredPrefetch.value = false
    isChangingServer.value = false
    hasPlaybackStarted.value = false
    bufferedPosition.longValue = 0L
    maxBufferedPosition.longValue = 0L
    isOffline.value = false
    seekRetryCount.intValue = 0
    isInitialLoading.value = true

    // Give the player a moment to settle after stopping before loading the new item
    exoPlayer.stop()
    delay(100.milliseconds)
    exoPlayer.clearMediaItems()

    // A non-null pending position wins even when it is zero: pending 0 with saved 5000 starts at
    // 0. A zero or negative result means the beginning: pending null with saved -1 gives 0.
    val effectiveSeekPosition = pendingSeekPosition ?: savedPosition
    val startPosition = if (effectiveSeekPosition > 0) effectiveSeekPosition else 0L

    // Each track becomes a configuration, and only the one at selectedSubtitleIndex is flagged
    // default. An index outside the list leaves no track default.
    val subtitleConfigurations = if (subtitlesEnabled.value && subtitleTracks.isNotEmpty()) {
        subtitleTracks.mapIndexed { index, track ->
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url))
                .setMimeType(subtitleMimeType(track.url))
                .setLanguage(track.lang)
                .setSelectionFlags(if (index == selectedSubtitleIndex.intValue) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
    } else if (subtitleUrl != null) {
        // A lone subtitle URL is attached as an English default track even when subtitles are
        // disabled.
        listOf(
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                .setMimeType(subtitleMimeType(subtitleUrl))
                .setLanguage("en")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
        )
    } else {
        emptyList()
    }

    Log.d("PlayerScreen", "Preparing playback: videoUrl=${videoUrl.take(120)} referer=$referer subtitleUrl=${subtitleUrl?.take(80)} extensionOkHttpClient=${extensionOkHttpClient != null} videoHeaders=$extensionVideoHeaders")

    // The checks run in order on substrings anywhere in the URL, so a URL containing both .m3u8
    // and .mp4 is treated as HLS. Anything unmatched falls back to MP4.
    val mimeType = when {
        videoUrl.contains(".m3u8") || videoUrl.contains("/m3u8") -> MimeTypes.APPLICATION_M3U8
        videoUrl.contains(".mp4") -> MimeTypes.VIDEO_MP4
        videoUrl.contains(".webm") -> MimeTypes.VIDEO_WEBM
        videoUrl.contains(".mkv") -> MimeTypes.VIDEO_MATROSKA
        videoUrl.contains(".avi") -> MimeTypes.VIDEO_AVI
        videoUrl.contains(".mov") -> "video/quicktime"
        else -> {
            Log.d("PlayerScreen", "Unknown mime type for URL: ${videoUrl.take(100)}, defaulting to MP4")
            MimeTypes.VIDEO_MP4
        }
    }

    val mediaItem = MediaItem.Builder()
        .setUri(videoUrl)
        .setMimeType(mimeType)
        .setSubtitleConfigurations(subtitleConfigurations)
        .build()

    // Passing the position with the item makes the player begin there instead of seeking after
    // prepare.
    if (startPosition > 0) {
        exoPlayer.setMediaItem(mediaItem, startPosition)
    } else {
        exoPlayer.setMediaItem(mediaItem)
    }

    exoPlayer.prepare()
    // This is set before the player is ready. restorePlayback waits for both this flag and
    // STATE_READY.
    hasPlaybackStarted.value = true
    hasTriggeredProgressUpdate.value = false
    currentPosition.longValue = startPosition
    sliderValue.floatValue = startPosition.toFloat()
}
