package com.lanvilix.tensei

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import android.net.Uri
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.AnimeRepository
import com.lanvilix.tensei.data.models.DetailedAnimeData
import com.lanvilix.tensei.data.models.DetailedAnimeMedia
import com.lanvilix.tensei.data.models.TmdbEpisode
import com.lanvilix.tensei.data.manga.MangaDownloadManager
import com.lanvilix.tensei.download.EpisodeDownloadManager
import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import com.lanvilix.tensei.data.models.ChapterImages
import com.lanvilix.tensei.data.models.MangaChapter
import com.lanvilix.tensei.data.models.MangaDetailMedia
import com.lanvilix.tensei.data.models.MangaMediaListEntry
import com.lanvilix.tensei.ui.screens.manga.ReaderMode
import com.lanvilix.tensei.api.jikan.JikanFavoriteAnime
import com.lanvilix.tensei.data.models.MangaActivityNode
import com.lanvilix.tensei.data.models.MangaFavorite
import com.lanvilix.tensei.data.models.UserAnimeStats
import com.lanvilix.tensei.ui.screens.profile.HistoryData
import com.lanvilix.tensei.viewmodel.PendingMangaSync
import com.lanvilix.tensei.api.myanimelist.MalAnimeListEntry
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.ExploreMedia
import com.lanvilix.tensei.data.models.LocalAnimeEntry
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.ui.components.HomeAnimeBoundsListener
import kotlinx.coroutines.coroutineScope
import com.lanvilix.tensei.data.models.MediaTag
import com.lanvilix.tensei.data.models.isAdultContent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import uy.kohesive.injekt.Injekt
import java.security.SecureRandom
import java.util.Calendar
import com.lanvilix.tensei.network.Endpoints
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import com.lanvilix.tensei.data.models.AiringScheduleAnime
import com.lanvilix.tensei.data.models.AiringCacheData
import uy.kohesive.injekt.api.get
import kotlin.jvm.internal.Ref

/**
 * The app's state: settings and sign-in kept in SharedPreferences [MainActivity.PREFS_NAME], the anime tracked
 * on this device while signed out, and the messages shown as toasts.
 */
class MainViewModel : ViewModel() {
    lateinit var repository: AnimeRepository
        private set
    lateinit var prefs: SharedPreferences
        private set
    @PublishedApi internal lateinit var cacheDir: File
    @PublishedApi internal val json: Json = Injekt.get()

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

    /** Stores a String setting and updates its flow. */
    fun putStringSetting(key: String, value: String) {
        stringSettings[key]?.value = value
        prefs.edit().putString(key, value).apply()
    }

    fun setThemeMode(mode: Int) {
        _themeMode.value = mode
        prefs.edit().putInt("theme_mode", mode).apply()
    }

    fun setTrackingPercentage(percent: Int) {
        _trackingPercentage.value = percent
        prefs.edit().putInt("tracking_percentage", percent).apply()
    }

    fun setReaderMode(mode: String) {
        _readerMode.value = mode
        prefs.edit().putString(READER_MODE_KEY, mode).apply()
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
    val preferredSubtitleLang = stringSetting(PREFERRED_SUBTITLE_KEY, "")
    val defaultMangaExtensionPackage = stringSetting(DEFAULT_MANGA_EXTENSION_KEY, "")
    private val _trackingPercentage = MutableStateFlow(TRACKING_PERCENTAGE_DEFAULT)
    val trackingPercentage: StateFlow<Int> = _trackingPercentage
    val swipeVolume = booleanSetting(SWIPE_VOLUME_KEY, true)
    val swipeBrightness = booleanSetting(SWIPE_BRIGHTNESS_KEY, true)
    val swipeSwap = booleanSetting(SWIPE_SWAP_KEY, false)
    val autoPlayNextEpisode = booleanSetting(AUTO_PLAY_NEXT_KEY, true)

    /** Extension results per "animeId:episode", and TMDB episode lists per anime. */
    val extensionStreamCache = mutableMapOf<String, ExtensionStreamResult>()
    private val tmdbEpisodeCache = mutableMapOf<Int, List<TmdbEpisode>>()
    /** The magnets the magnet provider gave, by anime id and episode. */
    internal val magnets = mutableMapOf<Pair<Int, Int>, String>()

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
    private val _exploreAnime = MutableStateFlow<Map<String, List<ExploreAnime>>>(emptyMap())
    /** The explore rows: each category of [EXPLORE_CATEGORIES] with its anime, once loaded. */
    val exploreAnime: StateFlow<Map<String, List<ExploreAnime>>> = _exploreAnime

    private val _airingSchedule = MutableStateFlow(AiringCacheData(emptyMap(), emptyList()))
    /** The coming week's episodes, by day of week (Calendar.DAY_OF_WEEK) and in one list, earliest first. */
    val airingSchedule: StateFlow<AiringCacheData> = _airingSchedule

    private val _userName = MutableStateFlow<String?>(null)
    val userName: StateFlow<String?> = _userName
    var userId = 0
        private set

    private val _localAnimeStatus = MutableStateFlow<Map<Int, LocalAnimeEntry>>(emptyMap())
    val localAnimeStatus: StateFlow<Map<Int, LocalAnimeEntry>> = _localAnimeStatus

    val _toastMessage = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toastMessage: SharedFlow<String> = _toastMessage
    private val _logoutEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val logoutEvent: SharedFlow<Unit> = _logoutEvent

    /**
     * The profile: the user's anime statistics (AniList), favourite anime (AniList's, or Jikan's for a MyAnimeList
     * sign-in, in Jikan's shape), favourite manga (AniList), anime history and manga activity (AniList).
     */
    val _userStats = MutableStateFlow<UserAnimeStats?>(null)
    val userStats: StateFlow<UserAnimeStats?> = _userStats
    val _favoriteAnime = MutableStateFlow<List<JikanFavoriteAnime>>(emptyList())
    val favoriteAnime: StateFlow<List<JikanFavoriteAnime>> = _favoriteAnime
    val _favoriteManga = MutableStateFlow<List<MangaFavorite>>(emptyList())
    val favoriteManga: StateFlow<List<MangaFavorite>> = _favoriteManga
    val _animeHistory = MutableStateFlow(HistoryData(emptyList(), emptyList(), emptyList()))
    val animeHistory: StateFlow<HistoryData> = _animeHistory
    val _mangaActivity = MutableStateFlow<List<MangaActivityNode>>(emptyList())
    val mangaActivity: StateFlow<List<MangaActivityNode>> = _mangaActivity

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
    /** Chapters downloaded to storage for reading offline (the manga detail's Download, the Downloads tab). */
    lateinit var mangaDownloadManager: MangaDownloadManager
        private set
    /** Episodes downloaded for the offline player (the Downloads tab). */
    lateinit var episodeDownloadManager: EpisodeDownloadManager
        private set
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

    private val _allTags = MutableStateFlow<List<MediaTag>>(emptyList())
    val allTags: StateFlow<List<MediaTag>> = _allTags
    private val _animeSearchResults = MutableStateFlow<List<ExploreAnime>>(emptyList())
    val animeSearchResults: StateFlow<List<ExploreAnime>> = _animeSearchResults
    private val _mangaSearchResults = MutableStateFlow<List<MangaExploreMedia>>(emptyList())
    val mangaSearchResults: StateFlow<List<MangaExploreMedia>> = _mangaSearchResults
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching

    /** Search's browse lists: popular, trending, this season, upcoming and the top 100, kept for offline use. */
    private val searchBrowseLists = List(5) { MutableStateFlow<List<AnimeMedia>>(emptyList()) }
    val cachedSearchPopular: StateFlow<List<AnimeMedia>> = searchBrowseLists[0]
    val cachedSearchTrending: StateFlow<List<AnimeMedia>> = searchBrowseLists[1]
    val cachedSearchSeasonal: StateFlow<List<AnimeMedia>> = searchBrowseLists[2]
    val cachedSearchUpcoming: StateFlow<List<AnimeMedia>> = searchBrowseLists[3]
    val cachedSearchTop100: StateFlow<List<AnimeMedia>> = searchBrowseLists[4]
    private val _isOffline = MutableStateFlow(false)
    val isOffline: StateFlow<Boolean> = _isOffline

    fun init(context: Context, isLoggedIn: Boolean) {
        prefs = context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        cacheDir = context.cacheDir
        repository = AnimeRepository()
        mangaDownloadManager = MangaDownloadManager(context.applicationContext, viewModelScope)
        episodeDownloadManager = EpisodeDownloadManager(context.applicationContext)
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
        if (_loginProvider.value == LoginProvider.NONE) viewModelScope.launch { loadOfflineLists() }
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

    /** AniList's sign-in page (implicit grant); it redirects to animescraper://success with the token. */
    fun aniListAuthorizeUrl(): String =
        "${Endpoints.AniList.authorize}?client_id=${BuildConfig.CLIENT_ID_ANILIST}&response_type=token"

    /**
     * MyAnimeList's sign-in page. A new PKCE verifier is kept under [MAL_VERIFIER_KEY] for the code exchange; MAL
     * takes only the plain method, so the challenge is the verifier itself.
     */
    fun malAuthorizeUrl(): String {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('-', '.', '_', '~')
        val verifier = (1..128).map { chars[SecureRandom().nextInt(chars.size)] }.joinToString("")
        prefs.edit().putString(MAL_VERIFIER_KEY, verifier).apply()
        return "${Endpoints.MyAnimeList.authorize}?response_type=code&client_id=${BuildConfig.MAL_CLIENT_ID}" +
            "&code_challenge=$verifier&code_challenge_method=plain"
    }

    /**
     * MyAnimeList's authorization-code grant: the code from the redirect is exchanged for a token.
     */
    fun handleMalAuthCode(uri: String) {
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
        _animeLists.value = emptyMap()
        _mangaLists.value = emptyMap()
        prefs.edit().remove(HOME_CACHE_KEY).apply()
        viewModelScope.launch { loadOfflineLists() }
        _logoutEvent.tryEmit(Unit)
    }

    /**
     * The tag list and the browse lists: the cached lists first, then AniList's. When AniList can't be reached the
     * cached lists stay and the app counts as offline.
     */
    fun loadSearchData() {
        readCache<List<List<AnimeMedia>>>(SEARCH_CACHE)?.forEachIndexed { i, list -> searchBrowseLists[i].value = list }
        viewModelScope.launch {
            repository.fetchAllTags()?.let { tags -> _allTags.value = tags.filter { it.isAdult != true } }
            val (season, year) = currentSeason()
            val lists = listOf(
                browseVariables("POPULARITY_DESC"),
                browseVariables("TRENDING_DESC"),
                browseVariables("POPULARITY_DESC") { put("season", season); put("seasonYear", year) },
                browseVariables("POPULARITY_DESC") { put("status", "NOT_YET_RELEASED") },
                browseVariables("SCORE_DESC"),
                browseVariables("SCORE_DESC") { put("page", 2) },
            ).map { repository.searchAnime(it) }
            _isOffline.value = lists.any { it == null }
            if (_isOffline.value) return@launch
            val browse = lists.take(4) + listOf(lists[4]!! + lists[5]!!)
            browse.forEachIndexed { i, list ->
                searchBrowseLists[i].value = list!!.filterNot { isAdultContent(it.isAdult, it.genres) }.map { it.toAnimeMedia(0, "", 0) }
            }
            writeCache(SEARCH_CACHE, searchBrowseLists.map { it.value })
        }
    }

    private fun browseVariables(sort: String, more: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject {
            putJsonArray("sort") { add(sort) }
            more()
        }

    /**
     * Anime and manga whose title matches [query] and that carry every tag in [tags]. A blank query with no tags
     * clears the results.
     */
    suspend fun search(query: String, tags: List<String>) {
        if (query.isBlank() && tags.isEmpty()) {
            _animeSearchResults.value = emptyList()
            _mangaSearchResults.value = emptyList()
            return
        }
        val variables = buildJsonObject {
            if (query.isNotBlank()) put("search", query.trim())
            if (tags.isNotEmpty()) putJsonArray("tags") { tags.forEach { add(it) } }
            putJsonArray("sort") { add(if (query.isBlank()) "POPULARITY_DESC" else "SEARCH_MATCH") }
        }
        _isSearching.value = true
        try {
            val anime = repository.searchAnime(variables)
            val manga = repository.searchManga(variables)
            if (anime == null || manga == null) _toastMessage.emit("Search failed")
            _animeSearchResults.value = anime.orEmpty().filterNot { isAdultContent(it.isAdult, it.genres) }.map { it.toExploreAnime() }
            _mangaSearchResults.value = manga.orEmpty()
        } finally {
            _isSearching.value = false
        }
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
                id !in onAccount && repository.saveListEntry(token, id, entry.status, entry.progress) == null
            }
            saveLocalAnimeStatus(failed)
            if (failed.isNotEmpty()) _toastMessage.emit("${failed.size} anime could not be synced")
            fetchLists()
        }
    }

    // ── Home lists and list editing ─────────────────────────────────────────

    /**
     * The user's anime by list status (AniList's names: CURRENT, REPEATING, COMPLETED, PAUSED, DROPPED, PLANNING):
     * the account's lists when signed in, the anime tracked on this device when signed out.
     */
    private val _animeLists = MutableStateFlow<Map<String, List<AnimeMedia>>>(emptyMap())
    val animeLists: StateFlow<Map<String, List<AnimeMedia>>> = _animeLists

    /** The signed-in AniList user's manga by list status; written by [fetchMangaLists]. */
    val _mangaLists = MutableStateFlow<Map<String, List<MangaMedia>>>(emptyMap())
    val mangaLists: StateFlow<Map<String, List<MangaMedia>>> = _mangaLists

    /** The manga explore rows by name; written by viewmodel/MangaExplore.kt. */
    val _mangaExplore = MutableStateFlow<Map<String, List<MangaExploreMedia>>>(emptyMap())
    val mangaExplore: StateFlow<Map<String, List<MangaExploreMedia>>> = _mangaExplore

    private val _hideNavbar = MutableStateFlow(false)
    val hideNavbar: StateFlow<Boolean> = _hideNavbar

    /** AniList media id -> the account's list entry id, which deleting an entry needs. */
    private var listEntryIds = emptyMap<Int, Int>()

    /** Anime details of the local entries, fetched once per anime. */
    private val localMedia = mutableMapOf<Int, AnimeMedia>()

    fun setHideNavbar(hide: Boolean) {
        _hideNavbar.value = hide
    }

    /** Keeps the bounds of a home card as it is laid out, so an opening detail screen can grow from it. */
    fun updateAnchor(anime: AnimeMedia, coordinates: LayoutCoordinates) = HomeAnimeBoundsListener(this, anime)(coordinates)

    /**
     * Shows the lists saved by the last load, then loads the user and, once it is known, the anime and manga lists
     * in parallel; saves what loaded for the next start.
     */
    suspend fun loadHomeDataWithCache() {
        prefs.getString(HOME_CACHE_KEY, null)?.let { cached ->
            runCatching { json.decodeFromString<Map<String, List<AnimeMedia>>>(cached) }.getOrNull()
                ?.let { if (_animeLists.value.isEmpty()) _animeLists.value = it }
        }
        val userSuccess = Ref.BooleanRef()
        val listsSuccess = Ref.BooleanRef()
        val mangaListsSuccess = Ref.BooleanRef()
        coroutineScope { loadHomeDataWithCacheBody(userSuccess, listsSuccess, mangaListsSuccess, this@MainViewModel) }
        if (listsSuccess.element) {
            prefs.edit().putString(HOME_CACHE_KEY, json.encodeToString(_animeLists.value)).apply()
        } else if (!userSuccess.element) {
            _toastMessage.emit("Could not reach your account; showing saved lists")
        }
    }

    suspend fun loadHomeUser(): Boolean = fetchUserForHome(this)

    suspend fun loadHomeLists(): Boolean = fetchHomeLists(this)

    suspend fun loadHomeMangaLists(): Boolean = fetchHomeMangaLists(this)

    /**
     * Loads the anime lists of the signed-in account (AniList or MyAnimeList); false when that fails or no one is
     * signed in.
     */
    suspend fun fetchLists(): Boolean {
        val anime = when (_loginProvider.value) {
            LoginProvider.ANILIST -> {
                val entries = repository.fetchAnimeList(_authToken.value, userId) ?: return false
                listEntryIds = entries.associate { it.mediaId to it.id }
                entries.mapNotNull { entry ->
                    entry.media?.toAnimeMedia(entry.progress ?: 0, entry.status.orEmpty(), entry.score?.toInt() ?: 0)
                }
            }
            LoginProvider.MAL -> repository.fetchMalAnimeList(malToken() ?: return false)?.map { it.toAnimeMedia() }
                ?: return false
            LoginProvider.NONE -> return false
        }
        _animeLists.value = anime.groupBy { it.listStatus }
        return true
    }

    /**
     * The lists while signed out: the local entries with their anime's details, each list sorted by score.
     */
    private suspend fun loadOfflineLists() {
        val local = _localAnimeStatus.value
        for (id in local.keys - localMedia.keys) {
            repository.fetchMedia(id)?.let { localMedia[id] = it.toAnimeMedia(0, "", 0) }
        }
        if (_loginProvider.value != LoginProvider.NONE) return
        val byStatus = local.values.mapNotNull { entry ->
            localMedia[entry.animeId]?.copy(progress = entry.progress, listStatus = entry.status)
        }.groupBy { it.listStatus }
        _animeLists.value = byStatus.mapValues { (status, list) ->
            when (status) {
                "CURRENT" -> list.sortedWith(CurrentListScoreComparator())
                "PLANNING" -> list.sortedWith(PlanningListScoreComparator())
                "COMPLETED" -> list.sortedWith(CompletedListScoreComparator())
                "PAUSED" -> list.sortedWith(PausedListScoreComparator())
                else -> list.sortedWith(OtherListScoreComparator())
            }
        }
    }

    /**
     * Sets (or, with null, clears) the status kept on this device for an anime while signed out.
     */
    fun setLocalAnimeStatus(animeId: Int, entry: LocalAnimeEntry?) {
        saveLocalAnimeStatus(if (entry == null) _localAnimeStatus.value - animeId else _localAnimeStatus.value + (animeId to entry))
        viewModelScope.launch { loadOfflineLists() }
    }

    /**
     * Puts an anime on the list with [status]: on the account when signed in, on this device otherwise.
     */
    fun addExploreAnimeToList(anime: ExploreAnime, status: String) {
        when (_loginProvider.value) {
            LoginProvider.NONE -> setLocalAnimeStatus(
                anime.id, LocalAnimeEntry(anime.id, status, _localAnimeStatus.value[anime.id]?.progress ?: 0, anime.episodes),
            )
            else -> writeEntry(anime.id, anime.malId, status = status, message = "Added to $status")
        }
    }

    /** Takes an anime off the account's list, or off this device's list when signed out. */
    fun removeAnimeFromList(animeId: Int) {
        val token = _authToken.value
        when (_loginProvider.value) {
            LoginProvider.NONE -> setLocalAnimeStatus(animeId, null)
            LoginProvider.ANILIST -> viewModelScope.launch {
                val entryId = listEntryIds[animeId]
                if (token != null && entryId != null && repository.deleteListEntry(token, entryId)) fetchLists()
                else _toastMessage.emit("Could not remove the anime")
            }
            LoginProvider.MAL -> viewModelScope.launch {
                val token = malToken()
                if (token != null && repository.deleteMalListStatus(token, malIdOf(animeId, null))) fetchLists()
                else _toastMessage.emit("Could not remove the anime")
            }
        }
    }

    /** Sets the watched episode count. */
    fun updateAnimeProgress(animeId: Int, progress: Int) {
        if (_loginProvider.value == LoginProvider.NONE) {
            val entry = _localAnimeStatus.value[animeId] ?: return
            setLocalAnimeStatus(animeId, entry.copy(progress = progress))
        } else {
            writeEntry(animeId, null, progress = progress)
        }
    }

    /** Sets the list status of an anime already on the list. */
    fun updateAnimeStatus(animeId: Int, status: String) {
        if (_loginProvider.value == LoginProvider.NONE) {
            val entry = _localAnimeStatus.value[animeId] ?: LocalAnimeEntry(animeId, status, 0, localMedia[animeId]?.totalEpisodes)
            setLocalAnimeStatus(animeId, entry.copy(status = status))
        } else {
            writeEntry(animeId, null, status = status)
        }
    }

    /** Sets the user's score (0-10) on the account. */
    fun updateAnimeScore(animeId: Int, score: Int) = writeEntry(animeId, null, score = score)

    /** Writes one entry's changed values to the signed-in service, then reloads the lists. */
    private fun writeEntry(animeId: Int, malId: Int?, status: String? = null, progress: Int? = null, score: Int? = null, message: String? = null) {
        viewModelScope.launch {
            val saved = when (_loginProvider.value) {
                LoginProvider.ANILIST -> _authToken.value?.let {
                    repository.saveListEntry(it, animeId, status, progress, score?.toDouble())
                } != null
                LoginProvider.MAL -> malToken()?.let {
                    repository.updateMalListStatus(it, malIdOf(animeId, malId), status?.let(::malStatusOf), progress, score)
                } == true
                LoginProvider.NONE -> false
            }
            if (!saved) return@launch _toastMessage.emit("Could not update the list")
            message?.let { _toastMessage.emit(it) }
            fetchLists()
        }
    }

    /** The MyAnimeList id of a listed anime; MyAnimeList list entries carry it as their id. */
    private fun malIdOf(animeId: Int, malId: Int?): Int =
        malId ?: _animeLists.value.values.flatten().find { it.id == animeId }?.malId ?: animeId

    private fun malToken(): String? = prefs.getString(MAL_TOKEN_KEY, null)

    internal inline fun <reified T> readCache(name: String): T? =
        runCatching { json.decodeFromString<T>(File(cacheDir, name).readText()) }.getOrNull()

    internal inline fun <reified T> writeCache(name: String, value: T) {
        runCatching { File(cacheDir, name).writeText(json.encodeToString(value)) }
    }

    /**
     * Shows the cached explore rows at once, then replaces them with fresh ones and caches those.
     */
    fun loadExploreDataWithCache() {
        if (_exploreAnime.value.isEmpty()) readCache<Map<String, List<ExploreAnime>>>(EXPLORE_CACHE)?.let { _exploreAnime.value = it }
        viewModelScope.launch {
            val rows = EXPLORE_CATEGORIES.mapNotNull { (category, sort, status) ->
                repository.fetchExploreMedia(sort, status)?.let { page ->
                    category to page.filterNot { isAdultContent(it.isAdult, it.genres) }.map { it.toExploreAnime() }
                }
            }
            if (rows.isEmpty()) {
                _toastMessage.emit("Could not load explore")
                return@launch
            }
            _exploreAnime.value = rows.toMap()
            writeCache(EXPLORE_CACHE, _exploreAnime.value)
        }
    }

    /**
     * Loads the episodes airing from the start of today for a week (the cached schedule first), sorted by airing
     * time and grouped by day of week.
     */
    fun fetchAiringSchedule() {
        if (_airingSchedule.value.airingAnimeList.isEmpty()) readCache<AiringCacheData>(AIRING_CACHE)?.let { _airingSchedule.value = it }
        viewModelScope.launch {
            val today = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val from = today.timeInMillis / 1000
            val entries = repository.fetchAiringSchedule(_authToken.value, from, from + 7 * 24 * 3600)
            if (entries == null) {
                _toastMessage.emit("Could not load the airing schedule")
                return@launch
            }
            val list = entries.mapNotNull { entry ->
                val media = entry.media?.takeUnless { isAdultContent(it.isAdult, it.genres) } ?: return@mapNotNull null
                AiringScheduleAnime(
                    id = media.id,
                    title = media.title?.romaji ?: media.title?.english ?: "Unknown",
                    titleEnglish = media.title?.english,
                    cover = media.coverImage?.extraLarge ?: media.coverImage?.large ?: "",
                    episode = entry.episode,
                    airingAt = entry.airingAt,
                )
            }.sortedWith(AiringAtComparator())
            val byDay = list.groupBy { anime ->
                Calendar.getInstance().apply { timeInMillis = anime.airingAt * 1000 }.get(Calendar.DAY_OF_WEEK)
            }
            _airingSchedule.value = AiringCacheData(byDay, list)
            writeCache(AIRING_CACHE, _airingSchedule.value)
        }
    }

    companion object {
        /** The explore rows: name, AniList sort and, for some, the status the anime must have. */
        val EXPLORE_CATEGORIES = listOf(
            Triple("Trending Now", "TRENDING_DESC", null),
            Triple("Popular", "POPULARITY_DESC", null),
            Triple("This Season", "POPULARITY_DESC", "RELEASING"),
            Triple("Upcoming", "POPULARITY_DESC", "NOT_YET_RELEASED"),
        )
        private const val EXPLORE_CACHE = "explore_cache.json"
        private const val SEARCH_CACHE = "search_cache.json"
        private const val AIRING_CACHE = "airing_cache.json"
        private const val THEME_MODE_DEFAULT = 0
        private const val LOGIN_PROVIDER_KEY = "login_provider"
        private const val MAL_TOKEN_KEY = "mal_token"
        private const val MAL_VERIFIER_KEY = "mal_code_verifier"
        private const val LOCAL_STATUS_KEY = "local_anime_status"
        private const val TRACKING_PERCENTAGE_DEFAULT = 80
        const val DEFAULT_EXTENSION_KEY = "default_extension_package"
        const val DEFAULT_MANGA_EXTENSION_KEY = "default_manga_extension_package"
        const val PREFERRED_SUBTITLE_KEY = "preferred_subtitle_lang"
        const val SWIPE_VOLUME_KEY = "swipe_volume"
        const val SWIPE_BRIGHTNESS_KEY = "swipe_brightness"
        const val SWIPE_SWAP_KEY = "swipe_swap"
        const val AUTO_PLAY_NEXT_KEY = "auto_play_next_episode"
        const val READER_MODE_KEY = "reader_mode"
        private const val HOME_CACHE_KEY = "home_anime_lists"

        /** AniList list status -> MyAnimeList's name for it; rewatching is MyAnimeList's "watching". */
        private val MAL_STATUSES = mapOf(
            "CURRENT" to "watching",
            "REPEATING" to "watching",
            "COMPLETED" to "completed",
            "PAUSED" to "on_hold",
            "DROPPED" to "dropped",
            "PLANNING" to "plan_to_watch",
        )

        fun malStatusOf(status: String): String? = MAL_STATUSES[status]

        fun statusFromMal(malStatus: String?, rewatching: Boolean): String =
            if (rewatching) "REPEATING" else MAL_STATUSES.entries.firstOrNull { it.value == malStatus }?.key ?: "CURRENT"

        /** AniList's season now and its year; December already belongs to the next year's winter. */
        private fun currentSeason(): Pair<String, Int> {
            val now = Calendar.getInstance()
            val month = now.get(Calendar.MONTH)
            val season = listOf("WINTER", "SPRING", "SUMMER", "FALL", "WINTER")[(month + 1) / 3]
            return season to now.get(Calendar.YEAR) + if (month == Calendar.DECEMBER) 1 else 0
        }

        fun ExploreMedia.toAnimeMedia(progress: Int, listStatus: String, score: Int) = AnimeMedia(
            id, title?.romaji ?: title?.english.orEmpty(), title?.english,
            coverImage?.extraLarge ?: coverImage?.large ?: coverImage?.medium.orEmpty(), bannerImage,
            progress, episodes, nextAiringEpisode?.episode?.minus(1), status.orEmpty(), averageScore, genres,
            listStatus, score, seasonYear, idMal, siteUrl, format,
        )

        fun MalAnimeListEntry.toAnimeMedia() = AnimeMedia(
            node.id, node.title, node.alternative_titles?.en?.takeIf { it.isNotBlank() },
            node.main_picture?.large ?: node.main_picture?.medium.orEmpty(), null,
            list_status?.num_episodes_watched ?: 0, node.num_episodes.takeIf { it > 0 }, null, node.status.orEmpty(),
            node.mean?.let { (it * 10).toInt() }, emptyList(),
            statusFromMal(list_status?.status, list_status?.is_rewatching == true), list_status?.score ?: 0,
            node.start_season?.year, node.id, format = node.media_type?.uppercase(),
        )
    }
}

/** The explore card of an AniList anime; latestEpisode is the last aired one when an episode is still to come. */
private fun ExploreMedia.toExploreAnime() = ExploreAnime(
    id = id,
    title = title?.romaji ?: title?.english ?: "Unknown",
    titleEnglish = title?.english,
    cover = coverImage?.extraLarge ?: coverImage?.large ?: coverImage?.medium ?: "",
    banner = bannerImage,
    episodes = episodes,
    latestEpisode = nextAiringEpisode?.episode?.minus(1),
    averageScore = averageScore,
    genres = genres,
    year = seasonYear,
    format = format,
    malId = idMal,
)
