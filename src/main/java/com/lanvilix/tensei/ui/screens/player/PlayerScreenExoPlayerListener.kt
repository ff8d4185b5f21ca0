/*
 * Mirrors ExoPlayer events into Compose state holders that the player screen shares, and decides
 * how the player recovers from a playback error. onPlayerError works through recovery steps in a
 * fixed order, and each step returns early. First it ignores errors during a server change, then
 * it handles offline, seek retries, a torrent reload during first load, the next extension server
 * and one stream refresh. Only after all of those does it show an error. onPlaybackStateChanged
 * undoes that recovery state on READY, which includes clearing the set of tried servers, and
 * restores the position after a quality change. On ENDED it clears the saved position and may move
 * to the next episode. pendingAutoRetry is only written here, so actually switching servers is
 * left to whoever reads it.
 */
package com.lanvilix.tensei.ui.screens.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.util.toast

/**
 * All UI state comes in as holders that are written in place, so readers of the same holders see
 * each change. The plain values such as videoUrl, currentServerName and the flags are vals, so
 * they stay as they were when this listener was built.
 */
internal class PlayerScreenExoPlayerListener(
    private val isPlaying: MutableState<Boolean>,
    private val hasPlaybackStarted: MutableState<Boolean>,
    private val isBuffering: MutableState<Boolean>,
    private val embeddedSubtitleTracks: MutableState<List<EmbeddedSubtitleTrack>>,
    private val videoUrl: String,
    private val isTorrentStream: Boolean,
    private val onTorrentSeek: ((Long, Long) -> Unit)?,
    private val exoPlayer: ExoPlayer,
    private val onExtensionServerChange: ((serverName: String) -> Unit)?,
    private val extensionServers: List<ServerInfo>,
    private val autoRetryServers: MutableSet<String>,
    private val currentServerName: String,
    private val onRefreshStream: (() -> Unit)?,
    private val onInvalidateStreamCache: (() -> Unit)?,
    private val isChangingServer: MutableState<Boolean>,
    private val isInitialLoading: MutableState<Boolean>,
    private val context: Context,
    private val isOffline: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val isManuallySeeking: MutableState<Boolean>,
    private val seekRetryCount: MutableIntState,
    private val currentPosition: MutableLongState,
    private val pendingAutoRetry: MutableState<String?>,
    private val showControls: MutableState<Boolean>,
    private val onClearPlaybackPosition: ((Int, Int) -> Unit)?,
    private val animeId: Int,
    private val currentEpisode: Int,
    private val autoPlayNextEpisode: Boolean,
    private val onNextEpisode: (() -> Unit)?,
    private val isLatestEpisode: Boolean,
    private val pendingQualityChange: MutableState<String?>,
    private val savedPositionForQuality: MutableLongState
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
        if (playing) {
            // Latches to true here and on READY. Nothing in this listener sets it back to false.
            hasPlaybackStarted.value = true
        }
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        // Shows buffering only while the last stored isPlaying value is true and output is
        // suppressed. For example, isPlaying true with any reason other than NONE gives true, and
        // isPlaying false always gives false.
        isBuffering.value = isPlaying.value && playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Rebuilds the whole list from the new Tracks on each call, keeping only text groups and
        // each track's index inside its group.
        val discovered = mutableListOf<EmbeddedSubtitleTrack>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_TEXT) continue
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                // Falls back from label to language to a numbered name. The number counts text
                // tracks found so far across all groups, so the third track overall with neither
                // label nor language becomes "Track 3".
                val label = format.label
                    ?: format.language
                    ?: "Track ${discovered.size + 1}"
                discovered.add(
                    EmbeddedSubtitleTrack(
                        mediaTrackGroup = group.mediaTrackGroup,
                        trackIndexInGroup = i,
                        label = label
                    )
                )
            }
        }
        // The list is replaced rather than merged, so tracks missing from the new Tracks drop out.
        embeddedSubtitleTracks.value = discovered
        Log.d("PlayerScreen", "onTracksChanged: discovered ${discovered.size} embedded subtitle tracks: ${discovered.map { it.label }}")
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PlayerScreen", "onPlayerError: code=${error.errorCode} isChangingServer=${isChangingServer.value} isInitialLoading=${isInitialLoading.value} url=${videoUrl.take(80)}")

        // Ignore errors if a server change is in progress
        if (isChangingServer.value) return

        // Detect offline mode: treat errors as offline if device is offline
        val isOfflineError = !isNetworkAvailable(context)

        if (isOfflineError) {
            // When offline, the screen shows buffering instead of an error, and no retry or server
            // change is started.
            isOffline.value = true
            isBuffering.value = true
            // Keep downloaded content visible - clear any error state
            hasError.value = false
            playbackError.value = null
            return
        }

        // Retry after a seek error, up to three attempts
        val maxRetries = 3
        // Once the count is above zero, later errors keep retrying even without a manual seek.
        // Starting from 0 while seeking, three errors raise the count to 1, 2 and 3. A fourth
        // error fails the limit check and falls through to the steps below.
        if ((isManuallySeeking.value || seekRetryCount.intValue > 0) && seekRetryCount.intValue < maxRetries) {
            seekRetryCount.intValue++
            hasError.value = false
            playbackError.value = null
            isBuffering.value = true
            // The retry position is the last value stored in the shared position holder, not one
            // read back from the player.
            val seekPos = currentPosition.longValue
            Log.w(
                "PlayerScreen",
                "onPlayerError: retry #${seekRetryCount.intValue} seekPos=$seekPos " +
                        "isTorrentStream=$isTorrentStream error=${error.errorCode}: ${error.message?.take(100)}"
            )
            if (isTorrentStream && seekPos > 0) {
                // TorrentStreamServer handles Range requests internally
                Log.d("PlayerScreen", "onPlayerError: retry#${seekRetryCount.intValue} torrent seekTo=$seekPos (TorrentStreamServer handles Range)")
                // The torrent callback gets the position and the current duration before the
                // player seeks.
                onTorrentSeek?.invoke(seekPos, exoPlayer.duration)
                exoPlayer.seekTo(seekPos)
            } else if (exoPlayer.currentMediaItem?.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8 && seekPos > 0) {
                // For HLS streams, seek directly
                Log.d("PlayerScreen", "onPlayerError: retry#${seekRetryCount.intValue} HLS seekTo=$seekPos")
                exoPlayer.seekTo(seekPos)
            } else {
                val currentMedia = exoPlayer.currentMediaItem
                // Without a positive position or a current item, the player is only prepared again
                // from where it stands.
                if (seekPos > 0 && currentMedia != null) {
                    Log.d("PlayerScreen", "onPlayerError: retry#${seekRetryCount.intValue} clipped uri=${currentMedia.localConfiguration?.uri?.toString()?.take(100) ?: "unknown"} seekPos=$seekPos")
                    // Rebuilding the item with a clip start makes playback restart at seekPos
                    // instead of seeking in the old item. seekPos counts from the start of an
                    // item clipped before, so that clip's start is added.
                    val clippedMedia = currentMedia.buildUpon().setClipStartPositionMs(currentMedia.clippingConfiguration.startPositionMs + seekPos).build()
                    exoPlayer.setMediaItem(clippedMedia)
                    exoPlayer.prepare()
                } else {
                    Log.d("PlayerScreen", "onPlayerError: retry#${seekRetryCount.intValue} prepare() only")
                    exoPlayer.prepare()
                }
            }
            return
        }
        // Torrent stream failed during initial loading: re-prepare before surfacing the error
        if (isInitialLoading.value && isTorrentStream) {
            Log.d("PlayerScreen", "onPlayerError: torrent stream initial-load error, re-prepare (error=${error.errorCode})")
            // A count of 1 sends the next error into the seek-retry branch above, even though no
            // seek happened.
            seekRetryCount.intValue = 1
            hasError.value = false
            playbackError.value = null
            isBuffering.value = true
            // Re-prepare the torrent stream to re-establish connection
            onTorrentSeek?.invoke(currentPosition.longValue, exoPlayer.duration)
            exoPlayer.prepare()
            return
        }

        // Auto-retry: if current server failed, try next extension server
        val autoRetried = onExtensionServerChange != null && extensionServers.isNotEmpty()
        // The current server name is marked as tried, and so is any listed server whose URL equals
        // the current URL. Candidates leave out tried names and the current URL. The sort is
        // stable, so servers in the current category come first in list order. For example, if the
        // current server is "X Dub" and the list is [A Sub, B Dub], then B Dub is picked.
        if (autoRetried) {
            autoRetryServers.add(currentServerName)
            val currentUrlMatch = extensionServers.find { it.url == videoUrl }
            if (currentUrlMatch != null) autoRetryServers.add(currentUrlMatch.name)
            val currentCategory = serverCategory(currentServerName)
            // Prefer same category (dub→dub, sub→sub), fall back to others
            val nextServer = (extensionServers
                .filter { it.name !in autoRetryServers && it.url != videoUrl }
                .sortedBy { if (serverCategory(it.name) == currentCategory) 0 else 1 })
                .firstOrNull()
            if (nextServer != null) {
                Log.d("PlayerScreen", "Auto-retrying server: ${nextServer.name} (tried: $autoRetryServers)")
                // Only the chosen name is recorded, and the error is not surfaced. The early
                // return keeps the later refresh and error steps from running.
                pendingAutoRetry.value = nextServer.name
                return
            }
            // With no server left, the code falls through to the refresh or error step. The tried
            // set stays filled until the next READY.
            Log.w("PlayerScreen", "All extension servers exhausted")
        }

        // If a stream refresh callback is available and we were initially loading, try one refresh
        if (isInitialLoading.value && onRefreshStream != null) {
            // The invalidation callback runs before the refresh, and this step is taken only while
            // initial loading is still true.
            onInvalidateStreamCache?.invoke()
            onRefreshStream.invoke()
            return
        }

        // Log the error for debugging
        android.util.Log.e("PlayerScreen", "SURFACING ERROR TO USER: code=${error.errorCode} msg=${error.message} isManuallySeeking=${isManuallySeeking.value} seekRetryCount=${seekRetryCount.intValue} isInitialLoading=${isInitialLoading.value}")
        hasError.value = true
        // Formatted as "code: message", for example "<code>: Unknown" when the message is null.
        // Controls are shown together with the error.
        playbackError.value = "${error.errorCode}: ${error.message ?: "Unknown"}"
        showControls.value = true
        Log.e("PlayerScreen", "Playback error details: code=${error.errorCode} msg=${error.message} videoUrl=${videoUrl.take(120)}")
        Log.e("PlayerScreen", "  cause=${error.cause?.message}")
        error.cause?.let { cause ->
            Log.e("PlayerScreen", "  cause type=${cause::class.simpleName}")
            // Only the first five stack frames of the cause are logged.
            cause.stackTrace.take(5).forEach { Log.e("PlayerScreen", "    at $it") }
        }
    }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val stateName = when (playbackState) {
                Player.STATE_BUFFERING -> "BUFFERING"
                Player.STATE_READY -> "READY"
                Player.STATE_IDLE -> "IDLE"
                Player.STATE_ENDED -> "ENDED"
                else -> playbackState.toString()
            }
            Log.d("PlayerScreen", "onPlaybackStateChanged: $stateName isManuallySeeking=${isManuallySeeking.value} seekRetryCount=${seekRetryCount.intValue}")
            // True only in BUFFERING. The READY branch sets it false again together with the other
            // reset flags.
            isBuffering.value = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_READY) {
                    hasError.value = false
                    playbackError.value = null
                    isChangingServer.value = false
                    isBuffering.value = false
                    hasPlaybackStarted.value = true
                    isInitialLoading.value = false
                    // Clearing the tried servers after a successful load lets a later failure try
                    // every server again.
                    autoRetryServers.clear()
                    // Restore position after quality change
                    if (pendingQualityChange.value != null && savedPositionForQuality.longValue > 0) {
                        val wasPlaying = exoPlayer.playWhenReady
                        val currentMediaItem = exoPlayer.currentMediaItem
                        if (currentMediaItem != null) {
                            exoPlayer.stop()
                            exoPlayer.setMediaItem(currentMediaItem, savedPositionForQuality.longValue)
                            exoPlayer.prepare()
                            exoPlayer.playWhenReady = wasPlaying
                        }
                        pendingQualityChange.value = null
                        savedPositionForQuality.longValue = 0L
                    }
                }
                if (playbackState == Player.STATE_ENDED) {
                    // Video ended - clear saved position, then trigger auto-play if enabled.
                    onClearPlaybackPosition?.invoke(animeId, currentEpisode)
                    // Auto-play is skipped during a server change. On the latest episode a toast
                    // is shown instead of moving on.
                    if (autoPlayNextEpisode && onNextEpisode != null && !isChangingServer.value) {
                        if (isLatestEpisode) {
                            context.toast("Latest episode watched")
                        } else {
                            onNextEpisode()
                        }
                    }
                }
        }

    private fun serverCategory(name: String): String {
        // Plain substring checks, with "dub" tested first. A name containing both, such as
        // "SubDub", counts as dub, and a name containing neither counts as other.
        return when {
            name.contains("dub", ignoreCase = true) -> "dub"
            name.contains("sub", ignoreCase = true) -> "sub"
            else -> "other"
        }
    }
}
