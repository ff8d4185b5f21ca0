package com.lanvilix.tensei.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.api.jikan.JikanFavoriteAnime
import com.lanvilix.tensei.api.jikan.JikanHistoryEntry
import com.lanvilix.tensei.api.jikan.JikanHistoryMedia
import com.lanvilix.tensei.api.jikan.JikanImageUrls
import com.lanvilix.tensei.api.jikan.JikanImages
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.models.MangaFavorite
import com.lanvilix.tensei.ui.screens.home.animeListTitle
import com.lanvilix.tensei.ui.screens.profile.HistoryData
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Loads the signed-in user's profile: from AniList (statistics, favourites, list activity), or for a MyAnimeList
 * sign-in from Jikan (favourites, history), each history entry with the anime's status on the user's list.
 */
suspend fun MainViewModel.loadUserProfile() {
    if (userName.value == null && !fetchUser()) return
    val token = authToken.value
    when (loginProvider.value) {
        LoginProvider.ANILIST -> {
            _userStats.value = repository.fetchUserStats(token, userId)
            fetchAniListFavorites()
            _favoriteManga.value = token?.let { repository.fetchMangaFavorites(it) }.orEmpty()
            val activity = repository.fetchUserActivity(token, userId, "ANIME_LIST").orEmpty()
            _animeHistory.value = HistoryData(
                activity.mapNotNull { entry ->
                    val media = entry.media ?: return@mapNotNull null
                    val title = media.title.romaji ?: media.title.english.orEmpty()
                    JikanHistoryEntry(
                        JikanHistoryMedia(media.id, title, media.title.english, media.coverImage?.large),
                        entry.progress?.substringAfterLast(' ')?.toIntOrNull() ?: 0,
                        Instant.ofEpochSecond(entry.createdAt).toString(),
                    )
                },
                activity.filter { it.media != null }.map { it.status.orEmpty() },
                activity.filter { it.media != null }.map { it.progress.orEmpty() },
            )
            _mangaActivity.value = repository.fetchUserActivity(token, userId, "MANGA_LIST").orEmpty().filter { it.media != null }
        }
        LoginProvider.MAL -> {
            val name = userName.value ?: return
            _favoriteAnime.value = repository.fetchJikanFavorites(name).orEmpty()
            val history = repository.fetchJikanHistory(name).orEmpty()
            if (animeLists.value.isEmpty()) fetchLists()
            val onList = animeLists.value.values.flatten()
            _animeHistory.value = HistoryData(
                history,
                history.map { entry -> onList.find { it.malId == entry.entry.malId }?.listStatus?.let(::animeListTitle).orEmpty() },
                history.map { "Episode ${it.increment}" },
            )
        }
        LoginProvider.NONE -> {}
    }
}

private const val ANILIST_FAVORITES_CACHE = "anilist_favorites_cache.json"

/** Shows the AniList favourites saved by the last fetch while none are shown, so the profile has them offline. */
fun MainViewModel.loadAniListFavoritesFromStorage() {
    if (_favoriteAnime.value.isEmpty()) readCache<List<JikanFavoriteAnime>>(ANILIST_FAVORITES_CACHE)?.let { _favoriteAnime.value = it }
}

/** Loads the AniList user's favourite anime and saves them for the next start; when that fails, what is shown stays. */
suspend fun MainViewModel.fetchAniListFavorites() {
    val favorites = repository.fetchUserFavorites(authToken.value, userId) ?: return
    _favoriteAnime.value = favorites.map {
        JikanFavoriteAnime(it.id, it.title?.romaji ?: it.title?.english.orEmpty(), JikanImages(JikanImageUrls(it.coverImage?.large)), it.title?.english)
    }
    writeCache(ANILIST_FAVORITES_CACHE, _favoriteAnime.value)
}

/** Takes the anime out of the AniList user's favourites (its id is the AniList id) and off the profile. */
fun MainViewModel.removeFavoriteAnime(anime: JikanFavoriteAnime) {
    val token = authToken.value ?: return
    viewModelScope.launch {
        if (repository.toggleFavourite(token, anime.malId, isManga = false)) _favoriteAnime.value -= anime
        else _toastMessage.emit("Could not remove the favourite")
    }
}

/** Takes the manga out of the AniList user's favourites and off the profile. */
fun MainViewModel.removeFavoriteManga(manga: MangaFavorite) {
    val token = authToken.value ?: return
    viewModelScope.launch {
        if (repository.toggleFavourite(token, manga.id, isManga = true)) _favoriteManga.value -= manga
        else _toastMessage.emit("Could not remove the favourite")
    }
}
