package com.lanvilix.tensei.download

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The downloaded episodes: files in the app's "anime" folder, one folder an anime, each recorded (anime, episode,
 * size, file) in the preferences; and the downloads under way by "animeId_episode" in [downloadsInfo].
 */
class EpisodeDownloadManager(context: Context) {
    private val prefs = context.getSharedPreferences("episode_downloads", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    val folder = File(context.getExternalFilesDir(null) ?: context.filesDir, "anime")

    /** One episode's download; [state] is 0 idle, 2 queued, 3 downloading, 4 failed, 1 done. */
    @Serializable
    data class DownloadInfo(
        val animeId: Int,
        val animeName: String,
        val episode: Int,
        val malId: Int? = null,
        val year: Int? = null,
        val state: Int = STATE_IDLE,
        val totalBytes: Long = 0L,
        val downloadedBytes: Long = 0L,
        val progress: Float = 0f,
        val filePath: String = "",
    )

    /** An anime's downloaded episodes. */
    data class GroupedDownload(val animeName: String, val episodes: List<DownloadInfo>)

    private val _downloads = MutableStateFlow(prefs.getString(KEY, null)?.let { json.decodeFromString<List<DownloadInfo>>(it) }.orEmpty())
    /** The finished downloads whose file is still there. */
    val downloads: StateFlow<List<DownloadInfo>> = _downloads
    private val _downloadsInfo = MutableStateFlow<Map<String, DownloadInfo>>(emptyMap())
    val downloadsInfo: StateFlow<Map<String, DownloadInfo>> = _downloadsInfo

    init {
        _downloads.value = _downloads.value.filter { File(it.filePath).isFile }
    }

    /** The finished downloads by anime, in the order they were first downloaded. */
    fun grouped(downloads: List<DownloadInfo>): List<GroupedDownload> =
        downloads.groupBy { it.animeName }.map { (name, episodes) -> GroupedDownload(name, episodes) }

    /** The episodes of the anime still waiting in a batch. */
    fun getBatchEpisodes(animeName: String): List<Int> =
        _downloadsInfo.value.values.filter { it.animeName == animeName && it.state == STATE_QUEUED }.map { it.episode }

    /** Reports a download under way (or queued, or failed). */
    fun update(info: DownloadInfo) {
        _downloadsInfo.value += key(info) to info
    }

    /** Records a finished download in place of its entry under way. */
    fun complete(info: DownloadInfo) {
        _downloadsInfo.value -= key(info)
        save(_downloads.value.filterNot { key(it) == key(info) } + info.copy(state = STATE_DONE, progress = 1f))
    }

    /** Forgets a download under way (cancelled). */
    fun remove(info: DownloadInfo) {
        _downloadsInfo.value -= key(info)
    }

    /** Deletes a downloaded episode's file and its record. */
    fun delete(info: DownloadInfo) {
        File(info.filePath).delete()
        save(_downloads.value.filterNot { key(it) == key(info) })
    }

    /** Deletes every downloaded episode of the anime. */
    fun deleteAnime(animeName: String) = _downloads.value.filter { it.animeName == animeName }.forEach(::delete)

    private val _playback = MutableStateFlow(_downloads.value.associate { playbackKey(it) to (prefs.getLong("pos_${playbackKey(it)}", 0L) to prefs.getLong("dur_${playbackKey(it)}", 0L)) })
    /** Where each downloaded episode was left and its length, in ms, by "animeId_episode_offline". */
    val playback: StateFlow<Map<String, Pair<Long, Long>>> = _playback

    fun playbackPosition(info: DownloadInfo) = _playback.value[playbackKey(info)]?.first ?: 0L

    fun savePlayback(info: DownloadInfo, positionMs: Long, durationMs: Long) {
        val key = playbackKey(info)
        _playback.value += key to (positionMs to durationMs)
        prefs.edit().putLong("pos_$key", positionMs).putLong("dur_$key", durationMs).apply()
    }

    private fun playbackKey(info: DownloadInfo) = "${info.animeId}_${info.episode}_offline"

    private fun save(list: List<DownloadInfo>) {
        _downloads.value = list
        prefs.edit().putString(KEY, json.encodeToString(list)).apply()
    }

    private fun key(info: DownloadInfo) = "${info.animeId}_${info.episode}"

    companion object {
        const val STATE_IDLE = 0
        const val STATE_DONE = 1
        const val STATE_QUEUED = 2
        const val STATE_DOWNLOADING = 3
        const val STATE_FAILED = 4
        private const val KEY = "downloads"
    }
}
