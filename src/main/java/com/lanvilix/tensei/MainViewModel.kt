package com.lanvilix.tensei

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.AnimeRepository
import com.lanvilix.tensei.data.models.DetailedAnimeData
import com.lanvilix.tensei.data.models.DetailedAnimeMedia
import com.lanvilix.tensei.data.models.LocalAnimeEntry
import com.lanvilix.tensei.data.models.TmdbEpisode
import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import com.lanvilix.tensei.data.models.ChapterImages
import com.lanvilix.tensei.data.models.MangaChapter
import com.lanvilix.tensei.data.models.MangaDetailMedia
import com.lanvilix.tensei.data.models.MangaMediaListEntry
import com.lanvilix.tensei.ui.screens.manga.ReaderMode
import com.lanvilix.tensei.viewmodel.PendingMangaSync
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The app's state: settings and sign-in kept in SharedPreferences [MainActivity.PREFS_NAME], the anime tracked
 * on this device while signed out, and the messages shown as toasts.
 */
class MainViewModel : ViewModel() {
    lateinit var repository: AnimeRepository
        private set
    lateinit var prefs: SharedPreferences
        private set
    private val json: Json = Injekt.get()

    private val booleanSettings = mutableMapOf<String, MutableStateFlow<Boolean>>()
    private fun booleanSetting(key: String, default: Boolean): StateFlow<Boolean> =
        MutableStateFlow(default).also { booleanSettings[key] = it }
    private val stringSettings = mutableMapOf<String, MutableStateFlow<String>>()
    private fun stringSetting(key: String, default: String): StateFlow<String> =
        MutableStateFlow(default).also { stringSettings[key] = it }

    /** Stores a Boolean setting and updates its flow. */
    fun putBooleanSetting(key: String, value: Boolean) {
        booleanSettings[key]?.value = value
        prefs.edit().putBoolean(key, value).apply()
    }

    private val _themeMode = MutableStateFlow(THEME_MODE_DEFAULT)
    val themeMode: StateFlow<Int> = _themeMode
    val isOled = booleanSetting("is_oled", false)
    val disableMaterialColors = booleanSetting("disable_material_colors", false)
    val showStatusColors = booleanSetting("show_status_colors", true)
    val showAnimeCardButtons = booleanSetting("show_anime_card_buttons", true)
    val showMangaCardButtons = booleanSetting("show_manga_card_buttons", true)
    val showMangaStatusColors = booleanSetting("show_manga_status_colors", true)
    val preferEnglishTitles = booleanSetting("prefer_english_titles", false)
    val preventScheduleSync = booleanSetting("prevent_schedule_sync", false)
    val maxPerformance = booleanSetting("max_performance", false)

    // Playback: the extension that plays episodes ("" = none chosen), "magnet" for torrents, sub or dub first,
    // the subtitle language shown first, and the watched percentage at which an episode counts as seen.
    val defaultExtensionPackage = stringSetting(DEFAULT_EXTENSION_KEY, "")
    val streamMethod = stringSetting("stream_method", "extension")
    val preferredCategory = stringSetting("preferred_category", "sub")
    val defaultSubtitleLang = stringSetting("default_subtitle_lang", "English")
    private val _trackingPercentage = MutableStateFlow(TRACKING_PERCENTAGE_DEFAULT)
    val trackingPercentage: StateFlow<Int> = _trackingPercentage
    val swipeVolume = booleanSetting(SWIPE_VOLUME_KEY, true)
    val swipeBrightness = booleanSetting(SWIPE_BRIGHTNESS_KEY, true)
    val swipeSwap = booleanSetting(SWIPE_SWAP_KEY, false)
    val autoPlayNextEpisode = booleanSetting(AUTO_PLAY_NEXT_KEY, true)

    /** Extension results per "animeId:episode", and TMDB episode lists per anime. */
    val extensionStreamCache = mutableMapOf<String, ExtensionStreamResult>()
    private val tmdbEpisodeCache = mutableMapOf<Int, List<TmdbEpisode>>()

    /**
     * What an extension resolved for one episode: the video to play first ([url], with its [referer], headers
     * and client), every video and hoster, and the source and episode they came from.
     */
    data class ExtensionStreamResult(
        val url: String,
        val referer: String,
        val videoTitle: String,
        val videos: List<Video>,
        val hosters: List<Hoster>?,
        val source: AnimeCatalogueSource?,
        val episode: SEpisode?,
        val extensionClient: OkHttpClient?,
        val videoHeaders: Map<String, String>?,
        val subtitleUrl: String?,
    )

    fun getCachedTmdbEpisodes(animeId: Int): List<TmdbEpisode>? = tmdbEpisodeCache[animeId]

    /** The anime's episodes as TMDB lists them (searched by title and year); empty when TMDB has none. */
    suspend fun fetchTmdbEpisodes(title: String, animeId: Int, year: Int?, format: String?): List<TmdbEpisode> =
        repository.fetchTmdbEpisodes(title, year, format).also { if (it.isNotEmpty()) tmdbEpisodeCache[animeId] = it }

    private val _authToken = MutableStateFlow<String?>(null)
    val authToken: StateFlow<String?> = _authToken
    val _loginProvider = MutableStateFlow(LoginProvider.NONE)
    val loginProvider: StateFlow<LoginProvider> = _loginProvider
    private val _userName = MutableStateFlow<String?>(null)
    val userName: StateFlow<String?> = _userName
    private var userId = 0

    private val _localAnimeStatus = MutableStateFlow<Map<Int, LocalAnimeEntry>>(emptyMap())
    val localAnimeStatus: StateFlow<Map<Int, LocalAnimeEntry>> = _localAnimeStatus

    val _toastMessage = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toastMessage: SharedFlow<String> = _toastMessage
    private val _logoutEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val logoutEvent: SharedFlow<Unit> = _logoutEvent

    /**
     * Manga: the detail on screen, its MangaDex chapters (null until loaded), the reader's page addresses by
     * chapter id, the tracked entries by manga id and the tracking writes not yet sent to AniList.
     */
    val _mangaDetail = MutableStateFlow<MangaDetailMedia?>(null)
    val mangaDetail: StateFlow<MangaDetailMedia?> = _mangaDetail
    val _mangaChapters = MutableStateFlow<List<MangaChapter>?>(null)
    val mangaChapters: StateFlow<List<MangaChapter>?> = _mangaChapters
    internal val mangaChapterImages = mutableMapOf<String, ChapterImages>()
    val _mangaTracking = MutableStateFlow<Map<Int, MangaMediaListEntry>>(emptyMap())
    val mangaTracking: StateFlow<Map<Int, MangaMediaListEntry>> = _mangaTracking
    internal val pendingMangaSync = mutableListOf<PendingMangaSync>()
    internal val mangaSyncLock = Mutex()

    /** The reader's layout, a [ReaderMode] name (Settings, "reader" tab). */
    private val _readerMode = MutableStateFlow(ReaderMode.VERTICAL_SCROLL.name)
    val readerMode: StateFlow<String> = _readerMode

    /** A notification's anime and an Extensions request wait here for the screens that serve them. */
    val pendingNotificationAnime = MutableStateFlow<String?>(null)
    val openExtensionsRequest = MutableStateFlow(false)

    /** Where the tapped anime card sits on screen, kept for the detail screen's opening animation. */
    data class CardBounds(val animeId: Int, val coverUrl: String, val bounds: RectF)

    private val _exploreAnimeCardBounds = MutableStateFlow<CardBounds?>(null)
    val exploreAnimeCardBounds: StateFlow<CardBounds?> = _exploreAnimeCardBounds
    private val _homeAnimeCardBounds = MutableStateFlow<CardBounds?>(null)
    val homeAnimeCardBounds: StateFlow<CardBounds?> = _homeAnimeCardBounds

    fun setExploreAnimeCardBounds(animeId: Int, cover: String, bounds: RectF?) {
        _exploreAnimeCardBounds.value = bounds?.let { CardBounds(animeId, cover, it) }
    }

    fun clearExploreAnimeCardBounds() {
        _exploreAnimeCardBounds.value = null
    }

    fun setHomeAnimeCardBounds(animeId: Int, cover: String, bounds: RectF?) {
        _homeAnimeCardBounds.value = bounds?.let { CardBounds(animeId, cover, it) }
    }

    fun clearHomeAnimeCardBounds() {
        _homeAnimeCardBounds.value = null
    }

    fun init(context: Context, isLoggedIn: Boolean) {
        prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        repository = AnimeRepository()
        _themeMode.value = prefs.getInt("theme_mode", THEME_MODE_DEFAULT)
        booleanSettings.forEach { (key, flow) -> flow.value = prefs.getBoolean(key, flow.value) }
        stringSettings.forEach { (key, flow) -> flow.value = prefs.getString(key, null) ?: flow.value }
        _trackingPercentage.value = prefs.getInt("tracking_percentage", TRACKING_PERCENTAGE_DEFAULT)
        _localAnimeStatus.value = prefs.getString(LOCAL_STATUS_KEY, null)
            ?.let { json.decodeFromString<Map<Int, LocalAnimeEntry>>(it) } ?: emptyMap()
        _authToken.value = prefs.getString(MainActivity.TOKEN_KEY, null)
        _readerMode.value = prefs.getString(READER_MODE_KEY, null) ?: _readerMode.value
        _loginProvider.value = prefs.getString(LOGIN_PROVIDER_KEY, null)?.let { LoginProvider.valueOf(it) }
            ?: if (isLoggedIn) LoginProvider.ANILIST else LoginProvider.NONE
        if (_loginProvider.value != LoginProvider.NONE) viewModelScope.launch { fetchUser() }
    }

    fun onNotificationAnimeTap(value: String) {
        pendingNotificationAnime.value = value
    }

    fun requestOpenExtensions() {
        openExtensionsRequest.value = true
    }

    /**
     * AniList's implicit grant: the token comes in the redirect's fragment (access_token=...).
     */
    fun handleAuthRedirect(intent: Intent) {
        val redirect = Uri.parse(intent.dataString?.replace('#', '?') ?: return)
        val token = redirect.getQueryParameter("access_token")?.takeIf { it.isNotBlank() } ?: return
        prefs.edit().putString(MainActivity.TOKEN_KEY, token).putString(LOGIN_PROVIDER_KEY, LoginProvider.ANILIST.name).apply()
        _authToken.value = token
        _loginProvider.value = LoginProvider.ANILIST
        viewModelScope.launch { fetchUser() }
    }

    /**
     * MyAnimeList's authorization-code grant: the code from the redirect is exchanged for a token.
     */
    fun handleMalAuthAuthCode(uri: String) {
        val code = Uri.parse(uri).getQueryParameter("code")?.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            val token = repository.exchangeMalCode(code, prefs.getString(MAL_VERIFIER_KEY, null).orEmpty())
            if (token == null) {
                _toastMessage.emit("MyAnimeList sign-in failed")
                return@launch
            }
            prefs.edit().putString(MAL_TOKEN_KEY, token).putString(LOGIN_PROVIDER_KEY, LoginProvider.MAL.name).apply()
            _loginProvider.value = LoginProvider.MAL
            fetchUser()
        }
    }

    /**
     * Loads the signed-in user of the current provider; false when it fails.
     */
    suspend fun fetchUser(): Boolean {
        when (_loginProvider.value) {
            LoginProvider.ANILIST -> {
                val viewer = repository.fetchViewer(_authToken.value ?: return false)?.Viewer ?: return false
                userId = viewer.id
                _userName.value = viewer.name
            }
            LoginProvider.MAL -> {
                _userName.value = repository.fetchMalUserName(prefs.getString(MAL_TOKEN_KEY, null) ?: return false) ?: return false
            }
            LoginProvider.NONE -> return false
        }
        return true
    }

    /** The anime with this AniList id, or null when AniList has none or fails. */
    suspend fun fetchDetailedAnimeData(id: Int): DetailedAnimeData? =
        repository.fetchAnimeDetails(id)?.toDetailedAnimeData()

    /** The AniList anime linked to this MyAnimeList id, or null. */
    suspend fun fetchDetailedAnimeDataByMalId(malId: Int): DetailedAnimeData? =
        repository.fetchAnimeDetails(null, malId)?.toDetailedAnimeData()

    private fun DetailedAnimeMedia.toDetailedAnimeData() = DetailedAnimeData(
        id = id,
        title = title?.romaji ?: title?.english ?: "",
        titleRomaji = title?.romaji,
        titleEnglish = title?.english,
        cover = coverImage?.extraLarge ?: coverImage?.large ?: "",
        banner = bannerImage,
        genres = genres,
        averageScore = averageScore,
        episodes = episodes,
        year = seasonYear,
        latestEpisode = nextAiringEpisode?.episode?.minus(1),
        malId = idMal,
        siteUrl = siteUrl,
        status = status,
        format = format,
    )

    fun logout() {
        prefs.edit().remove(MainActivity.TOKEN_KEY).remove(MAL_TOKEN_KEY).remove(LOGIN_PROVIDER_KEY).apply()
        _authToken.value = null
        _loginProvider.value = LoginProvider.NONE
        _userName.value = null
        userId = 0
        _logoutEvent.tryEmit(Unit)
    }

    private fun saveLocalAnimeStatus(entries: Map<Int, LocalAnimeEntry>) {
        _localAnimeStatus.value = entries
        prefs.edit().putString(LOCAL_STATUS_KEY, json.encodeToString(entries)).apply()
    }

    fun discardLocalChanges() = saveLocalAnimeStatus(emptyMap())

    /** Writes only the local entries whose anime is not on the account yet. */
    fun addLocalToAniListOnlyNew() = syncLocalToAniList(overwrite = false)

    /** Writes every local entry, replacing the account's status and progress. */
    fun overwriteAniListWithLocal() = syncLocalToAniList(overwrite = true)

    private fun syncLocalToAniList(overwrite: Boolean) {
        val token = _authToken.value ?: return
        viewModelScope.launch {
            if (userId == 0 && !fetchUser()) return@launch
            val onAccount = if (overwrite) emptySet() else {
                repository.fetchAnimeList(token, userId)?.map { it.mediaId }?.toSet() ?: return@launch
            }
            val failed = _localAnimeStatus.value.filter { (id, entry) ->
                id !in onAccount && !repository.saveListEntry(token, id, entry.status, entry.progress)
            }
            saveLocalAnimeStatus(failed)
            if (failed.isNotEmpty()) _toastMessage.emit("${failed.size} anime could not be synced")
        }
    }

    companion object {
        private const val THEME_MODE_DEFAULT = 0
        private const val LOGIN_PROVIDER_KEY = "login_provider"
        private const val MAL_TOKEN_KEY = "mal_token"
        private const val MAL_VERIFIER_KEY = "mal_code_verifier"
        private const val LOCAL_STATUS_KEY = "local_anime_status"
        private const val TRACKING_PERCENTAGE_DEFAULT = 80
        const val DEFAULT_EXTENSION_KEY = "default_extension_package"
        const val SWIPE_VOLUME_KEY = "swipe_volume"
        const val SWIPE_BRIGHTNESS_KEY = "swipe_brightness"
        const val SWIPE_SWAP_KEY = "swipe_swap"
        const val AUTO_PLAY_NEXT_KEY = "auto_play_next_episode"
        const val READER_MODE_KEY = "reader_mode"
    }
}
