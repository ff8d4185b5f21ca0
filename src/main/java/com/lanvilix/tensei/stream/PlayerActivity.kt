/*
 * Plays one of several alternative video sources for an episode in a full-screen ExoPlayer, with a
 * Compose overlay for seeking, play/pause and choosing quality, subtitle and audio tracks.
 * onCreate reads the shared PlayerData values, builds the player, starts the initial video and
 * adds a listener that feeds aspect ratio, cues and playing state into the views and Compose
 * state. PlayerScreen hosts the video surface through AndroidView and draws the controls from
 * state objects created in onCreate. Every selection goes through playVideo, which rebuilds the
 * source, keeps the position and writes the choice back to PlayerData. A main-thread Handler hides
 * the controls three seconds after the last tap.
 */
package com.lanvilix.tensei.stream

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

class PlayerActivity : ComponentActivity() {

    /**
     * Created in onCreate and set to null in onDestroy after release. Every use goes through ?.,
     * so calls made after release do nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Set by the AndroidView factory in PlayerScreen. Until that runs, the aspect ratios sent by
     * onVideoSizeChanged are dropped by the ?. call.
     */
    private var videoContainer: AspectRatioFrameLayout? = null
    /**
     * Also set by the AndroidView factory. Cues that arrive before it exists are dropped.
     */
    private var subtitleView: SubtitleView? = null
    // The extension's data source, kept so that a quality switch sends the new video's headers.
    private var dataSourceFactory: OkHttpDataSource.Factory? = null

    companion object {
        /**
         * Integer division drops the milliseconds, and minutes do not wrap into hours. For
         * example, 3,725,000 ms gives s = 3725, which formats as "62:05".
         */
        private fun formatTime(ms: Long): String {
            val s = ms / 1000
            return "%02d:%02d".format(s / 60, s % 60)
        }

        /**
         * The video's headers as request properties. If a header name repeats, associate keeps its
         * last value.
         */
        private fun requestProperties(video: Video): Map<String, String> =
            video.headers?.let { headers -> (0 until headers.size).associate { headers.name(it) to headers.value(it) } } ?: emptyMap()
    }

    /**
     * The order matters here. The state objects are created first so that the listener and
     * PlayerScreen share the same instances. The player is built before setContent so that the
     * AndroidView factory finds activity.player when it attaches the TextureView. scheduleHide
     * comes last and starts the timer while the controls are shown.
     */
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // toList copies the list, so clearing PlayerData.videos in onDestroy does not change the
        // list this screen uses.
        val videos = PlayerData.videos.toList()
        // On an empty list lastIndex is -1, so coerceAtLeast(0) keeps the range from becoming
        // 0..-1, which coerceIn rejects. With 3 videos, a stored index of 5 becomes 2. With no
        // videos the index is 0, getOrNull returns null and nothing is loaded.
        val initialIndex = PlayerData.currentQualityIndex.coerceIn(0, videos.lastIndex.coerceAtLeast(0))

        // These are plain state holders kept in onCreate locals. The listener writes them and
        // PlayerScreen reads them, and a read during composition makes that part recompose when
        // the value changes.
        val selectedVideoState = mutableStateOf<Video?>(videos.getOrNull(initialIndex))
        val showControlsState = mutableStateOf(true)
        val showQualitySheetState = mutableStateOf(false)
        val showSubtitleSheetState = mutableStateOf(false)
        val showAudioSheetState = mutableStateOf(false)
        val selectedSubtitleState = mutableStateOf<Track?>(PlayerData.selectedSubtitle)
        val selectedAudioState = mutableStateOf<Track?>(PlayerData.selectedAudio)
        // This starts as true to match playWhenReady = true below. The listener corrects it once
        // playback actually changes.
        val isPlayingState = mutableStateOf(true)
        val qualityExpandedState = mutableStateOf(false)
        val playbackPositionState = mutableLongStateOf(0L)
        val playbackDurationState = mutableLongStateOf(0L)
        // The handler is bound to the main looper, so hideRunnable writes Compose state on the
        // main thread.
        val handler = Handler(Looper.getMainLooper())
        // One Runnable instance is reused so that removeCallbacks in scheduleHide can find and
        // cancel the pending post.
        val hideRunnable = Runnable { showControlsState.value = false }

        // This yields null when PlayerData has no extension client. The player is then built with
        // the default media source factory, and the dataSourceFactory field stays null.
        val mediaSourceFactory: DefaultMediaSourceFactory? = run {
            val client = PlayerData.extensionClient ?: return@run null
            // also stores the factory in the field so that playVideo can later swap the headers
            // and reuse the same OkHttp client.
            val dataSourceFactory = OkHttpDataSource.Factory(client).also { this@PlayerActivity.dataSourceFactory = it }
            // Headers come from the initially selected video and are set as factory defaults;
            // playVideo replaces them with each new video's.
            videos.getOrNull(initialIndex)?.let { dataSourceFactory.setDefaultRequestProperties(requestProperties(it)) }
            // DefaultMediaSourceFactory chooses the source type for each MediaItem and fetches
            // through the OkHttp factory.
            DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)
        }

        player = if (mediaSourceFactory != null) {
            ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()
        } else {
            ExoPlayer.Builder(this).build()
        }

        // The initial item is built inline. Unlike buildMediaItem, it sets no MediaMetadata.
        videos.getOrNull(initialIndex)?.let { video ->
            val mediaItem = MediaItem.Builder()
                .setUri(Uri.parse(video.videoUrl)).apply {
                    PlayerData.selectedSubtitle?.let { track ->
                        val uri = Uri.parse(track.url)
                        // The format is chosen by a substring anywhere in the URL. For example,
                        // ".../ep1.srt?t=1" selects SubRip, and a URL with neither extension falls
                        // back to WebVTT. ".vtt" is checked first, so a URL containing both also
                        // selects WebVTT.
                        val mime = when {
                            track.url.contains(".vtt") -> MimeTypes.TEXT_VTT
                            track.url.contains(".srt") -> MimeTypes.APPLICATION_SUBRIP
                            else -> MimeTypes.TEXT_VTT
                        }
                        // The DEFAULT and AUTOSELECT flags let the track selector enable this
                        // side-loaded subtitle without any user action.
                        setSubtitleConfigurations(listOf(
                            MediaItem.SubtitleConfiguration.Builder(uri)
                                .setMimeType(mime)
                                .setLanguage(track.lang)
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_AUTOSELECT)
                                .build()
                        ))
                    }
                }.build()
            // prepare starts loading, and playWhenReady = true makes playback begin as soon as
            // enough is buffered.
            player?.setMediaItem(mediaItem)
            player?.prepare()
            player?.playWhenReady = true
        }

        // ExoPlayer calls the listener on the thread the player was built on, which is the main
        // thread here, so the callbacks can touch views and state directly.
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // When the player becomes ready, the icon state follows the intended play/pause
                // state even if actual playback has not started yet.
                if (state == Player.STATE_READY) {
                    isPlayingState.value = player?.playWhenReady ?: false
                }
            }

            // This tracks real playback, including pauses for buffering and the calls to pause or
            // play from the button and onStop.
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlayingState.value = playing
            }

            override fun onPlayerError(error: PlaybackException) {
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The displayed ratio is width over height times the pixel aspect ratio, and it is
                // inverted when the frames still need a 90 or 270 degree turn. For example,
                // 1920x1080 with a pixel ratio of 1 gives 1.778, and with a 90 degree rotation it
                // gives 0.5625. A zero dimension yields 0f.
                val ratio = if (videoSize.height != 0 && videoSize.width != 0) {
                    val par = videoSize.pixelWidthHeightRatio
                    val unadjustedRatio = (videoSize.width.toFloat() / videoSize.height) * par
                    when (videoSize.unappliedRotationDegrees) {
                        90, 270 -> 1f / unadjustedRatio
                        else -> unadjustedRatio
                    }
                } else 0f
                // AspectRatioFrameLayout sizes itself to this ratio under RESIZE_MODE_FIT.
                videoContainer?.setAspectRatio(ratio)
            }

            // Both cue callbacks forward to the overlay SubtitleView, one from a plain cue list
            // and one from a CueGroup.
            override fun onCues(cues: MutableList<Cue>) {
                subtitleView?.setCues(cues)
            }

            override fun onCues(cueGroup: CueGroup) {
                subtitleView?.setCues(cueGroup.cues)
            }
        })

        // The states and handler created above are passed in so that the UI and the player
        // listener share them.
        setContent {
            PlayerScreen(
                activity = this,
                showControlsState = showControlsState,
                showSubtitleSheetState = showSubtitleSheetState,
                showAudioSheetState = showAudioSheetState,
                handler = handler,
                hideRunnable = hideRunnable,
                playbackPositionState = playbackPositionState,
                playbackDurationState = playbackDurationState,
                videos = videos,
                showQualitySheetState = showQualitySheetState,
                selectedVideoState = selectedVideoState,
                selectedSubtitleState = selectedSubtitleState,
                qualityExpandedState = qualityExpandedState,
                selectedAudioState = selectedAudioState,
                isPlayingState = isPlayingState
            )
        }
        // This starts the first auto-hide countdown, so the initially visible controls disappear
        // after three seconds without any tap.
        scheduleHide(handler, hideRunnable)
    }

    /**
     * The screen keeps no state of its own. Every toggle and selection writes one of the passed
     * MutableState objects or calls back into the activity.
     */
    @Composable
    private fun PlayerScreen(
        activity: PlayerActivity,
        showControlsState: MutableState<Boolean>,
        showSubtitleSheetState: MutableState<Boolean>,
        showAudioSheetState: MutableState<Boolean>,
        handler: Handler,
        hideRunnable: Runnable,
        playbackPositionState: MutableLongState,
        playbackDurationState: MutableLongState,
        videos: List<Video>,
        showQualitySheetState: MutableState<Boolean>,
        selectedVideoState: MutableState<Video?>,
        selectedSubtitleState: MutableState<Track?>,
        qualityExpandedState: MutableState<Boolean>,
        selectedAudioState: MutableState<Track?>,
        isPlayingState: MutableState<Boolean>
    ) {
        MaterialTheme(colorScheme = darkColorScheme()) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs once when the view is first created. It builds the video
                // surface, registers the container and the subtitle view in the activity's fields,
                // and attaches the surface to the player.
                AndroidView(
                    factory = { ctx ->
                        AspectRatioFrameLayout(ctx).apply {
                            // FIT letterboxes the video inside the available space, using the
                            // ratio set by onVideoSizeChanged.
                            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                            setBackgroundColor(android.graphics.Color.BLACK)

                            val textureView = TextureView(ctx)
                            addView(textureView, FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                            ))

                            // The subtitle view is added after the TextureView, so it draws on top
                            // of the video. Its style and text size come from the user's caption
                            // settings.
                            val svw = SubtitleView(ctx).apply {
                                setUserDefaultStyle()
                                setUserDefaultTextSize()
                            }
                            activity.subtitleView = svw
                            addView(svw, FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                            ))

                            // This connects the player's video output to the TextureView created
                            // above.
                            activity.player?.setVideoTextureView(textureView)

                            activity.videoContainer = this
                            // Tapping the video while the controls are hidden brings them back and
                            // restarts the three-second timer.
                            setOnClickListener {
                                showControlsState.value = true
                                activity.scheduleHide(handler, hideRunnable)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                )

                val player = activity.player
                // The coroutine is keyed on the player instance and polls every 200 ms, because
                // position and duration are read on demand rather than delivered by the listener.
                // It reads activity.player on every pass, so once onDestroy sets it to null both
                // values fall back to 0.
                LaunchedEffect(player) {
                    while (true) {
                        delay((200).milliseconds)
                        playbackPositionState.longValue = activity.player?.currentPosition ?: 0L
                        playbackDurationState.longValue = activity.player?.duration ?: 0L
                    }
                }

                // The whole overlay leaves the composition when hidden, so every sheet and chip
                // disappears with it until the next tap on the video.
                if (showControlsState.value) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0x80000000))
                            .clickable { showControlsState.value = true; activity.scheduleHide(handler, hideRunnable) }
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            IconButton(onClick = { activity.finish() }) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "Back",
                                    tint = Color.White
                                )
                            }
                            // weight(1f) gives the title the rest of the row after the back
                            // button, and long titles end in an ellipsis.
                            Text(
                                text = PlayerData.animeTitle,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                        }

                        // The weighted spacer pushes the seek bar and buttons to the bottom of the
                        // overlay.
                        Spacer(modifier = Modifier.weight(1f))

                        // The seek bar receives the polled values and calls seekTo with a position
                        // in milliseconds.
                        SeekBarSection(
                            position = playbackPositionState.longValue,
                            duration = playbackDurationState.longValue,
                            formatTime = ::formatTime,
                            onSeek = { activity.player?.seekTo(it) }
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // Each chip closes the other two sheets when it toggles its own, so at
                        // most one sheet is open at a time.
                        if (showQualitySheetState.value) {
                            QualitySheet(
                                videos = videos,
                                currentQualityIndex = PlayerData.currentQualityIndex,
                                selectedExpanded = qualityExpandedState.value,
                                onSelect = { index ->
                                    showQualitySheetState.value = false
                                    activity.playVideo(videos, selectedVideoState, selectedSubtitleState, videos[index])
                                },
                                onToggleExpand = { qualityExpandedState.value = !qualityExpandedState.value }
                            )
                        }

                        // The subtitle list comes from the currently selected video, so it changes
                        // after a quality switch.
                        if (showSubtitleSheetState.value) {
                            SubtitleSheet(
                                subtitles = selectedVideoState.value?.subtitleTracks ?: emptyList(),
                                currentSubtitle = selectedSubtitleState.value,
                                onSelect = { sub ->
                                    showSubtitleSheetState.value = false
                                    selectedSubtitleState.value = sub
                                    PlayerData.selectedSubtitle = sub
                                    selectedVideoState.value?.let { activity.playVideo(videos, selectedVideoState, selectedSubtitleState, it) }
                                }
                            )
                        }

                        // Audio sheet
                        if (showAudioSheetState.value) {
                            // Writing PlayerData.selectedAudio before calling playVideo matters,
                            // because playVideo reads it to decide whether to merge in a separate
                            // audio file.
                            AudioSheet(
                                audios = selectedVideoState.value?.audioTracks ?: emptyList(),
                                currentAudio = selectedAudioState.value,
                                onSelect = { audio ->
                                    showAudioSheetState.value = false
                                    selectedAudioState.value = audio
                                    PlayerData.selectedAudio = audio
                                    selectedVideoState.value?.let { activity.playVideo(videos, selectedVideoState, selectedSubtitleState, it) }
                                }
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each chip press also restarts the hide timer, so the controls stay
                            // visible while a sheet is being used.
                            ControlChip(
                                icon = Icons.Default.Settings,
                                label = "Quality",
                                onClick = { showQualitySheetState.value = !showQualitySheetState.value; showSubtitleSheetState.value = false; showAudioSheetState.value = false; activity.scheduleHide(handler, hideRunnable) }
                            )
                            // The subtitle and audio chips appear only when the selected video has
                            // such tracks. Their labels show the chosen track's language in upper
                            // case, or a generic word when none is chosen.
                            if ((selectedVideoState.value?.subtitleTracks?.size ?: 0) > 0) {
                                ControlChip(
                                    icon = Icons.Default.Subtitles,
                                    label = selectedSubtitleState.value?.lang?.uppercase() ?: "Subs",
                                    onClick = { showSubtitleSheetState.value = !showSubtitleSheetState.value; showQualitySheetState.value = false; showAudioSheetState.value = false; activity.scheduleHide(handler, hideRunnable) }
                                )
                            }
                            if ((selectedVideoState.value?.audioTracks?.size ?: 0) > 0) {
                                ControlChip(
                                    icon = Icons.AutoMirrored.Filled.VolumeUp,
                                    label = selectedAudioState.value?.lang?.uppercase() ?: "Audio",
                                    onClick = { showAudioSheetState.value = !showAudioSheetState.value; showQualitySheetState.value = false; showSubtitleSheetState.value = false; activity.scheduleHide(handler, hideRunnable) }
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(16.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The button decides from the player's current isPlaying, while the
                            // icon follows isPlayingState, which the listener updates after the
                            // change takes effect.
                            IconButton(onClick = {
                                val playing = activity.player?.isPlaying == true
                                if (playing) activity.player?.pause() else activity.player?.play()
                            }) {
                                Icon(
                                    imageVector = if (isPlayingState.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                                    contentDescription = "Play/Pause",
                                    tint = Color.White,
                                    modifier = Modifier.size(48.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The steps run in a fixed order. The position is captured, the headers are swapped, and the
     * old item is stopped and cleared. Then the new source is set, the player seeks back, prepares
     * and resumes.
     */
    @OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun playVideo(
        videos: List<Video>,
        selectedVideoState: MutableState<Video?>,
        selectedSubtitleState: MutableState<Track?>,
        video: Video
    ) {
        selectedVideoState.value = video
        val mediaItem = buildMediaItem(video, selectedSubtitleState.value)
        // The position is read before stop and clearMediaItems, so the new source resumes where
        // the old one was.
        val currentPosition = player?.currentPosition ?: 0L
        // The headers are replaced before any new source is created, so requests for this video
        // carry its own headers.
        dataSourceFactory?.setDefaultRequestProperties(requestProperties(video))
        // The chosen audio track is a file of its own, played merged with the video.
        val audio = PlayerData.selectedAudio
        player?.apply {
            stop()
            clearMediaItems()
            // With no separate audio, the MediaItem goes through the player's own factory.
            // Otherwise a new DefaultMediaSourceFactory, using the OkHttp factory when there is
            // one, builds a video source and an audio source from the track URL, and
            // MergingMediaSource plays them together.
            if (audio == null) setMediaItem(mediaItem)
            else DefaultMediaSourceFactory(this@PlayerActivity).apply { dataSourceFactory?.let(::setDataSourceFactory) }.let { sources ->
                setMediaSource(MergingMediaSource(sources.createMediaSource(mediaItem), sources.createMediaSource(MediaItem.fromUri(audio.url))))
            }
            // Switching at 754,000 ms resumes at 12:34. At position 0 the seek is skipped and
            // playback starts from the beginning.
            if (currentPosition > 0) seekTo(currentPosition)
            prepare()
            playWhenReady = true
        }
        // indexOf relies on Video equality. A video that is not found gives -1, which
        // coerceAtLeast turns into 0.
        PlayerData.currentQualityIndex = videos.indexOf(video).coerceAtLeast(0)
    }

    /**
     * The item's metadata uses the anime title as its title and the video's own title as its
     * subtitle. The subtitle track uses the same URL-substring rule and selection flags as the
     * initial item in onCreate.
     */
    private fun buildMediaItem(video: Video, subtitle: Track?): MediaItem {
        val builder = MediaItem.Builder()
            .setUri(Uri.parse(video.videoUrl))

        // Set metadata directly using builder
        val metadata = MediaMetadata.Builder()
            .setTitle(PlayerData.animeTitle)
            .setSubtitle(video.videoTitle)
            .build()
        builder.setMediaMetadata(metadata)

        subtitle?.let { track ->
            val uri = Uri.parse(track.url)
            val mime = when {
                track.url.contains(".vtt") -> MimeTypes.TEXT_VTT
                track.url.contains(".srt") -> MimeTypes.APPLICATION_SUBRIP
                else -> MimeTypes.TEXT_VTT
            }
            builder.setSubtitleConfigurations(listOf(
                MediaItem.SubtitleConfiguration.Builder(uri)
                    .setMimeType(mime)
                    .setLanguage(track.lang)
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_AUTOSELECT)
                    .build()
            ))
        }

        return builder.build()
    }

    /**
     * Removing the pending post before reposting keeps at most one hide scheduled, so every call
     * pushes the hide back to three seconds from now.
     */
    private fun scheduleHide(handler: Handler, runnable: Runnable) {
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 3000)
    }

    /**
     * Playback pauses whenever the activity is no longer visible, and nothing here resumes it on
     * return.
     */
    override fun onStop() {
        super.onStop()
        player?.pause()
    }

    /**
     * release frees the player's resources, and setting the field to null turns any later ?. calls
     * into no-ops. Clearing PlayerData.videos does not affect this screen, because onCreate copied
     * the list.
     */
    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
        PlayerData.videos = emptyList()
    }

}
