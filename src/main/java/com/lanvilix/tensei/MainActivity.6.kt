package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.ui.screens.profile.UserProfileScreen
import com.lanvilix.tensei.update.GitHubRelease
import com.lanvilix.tensei.update.UpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The load runs in the caller's scope, so cancelling that scope also cancels the load.
 */
private fun launchHomeLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, id: Int) {
    scope.launch { loadHomeItem(model, id, context, navState) }
}

private fun openHomeMangaInfo(onMangaInfoClick: (MangaMedia) -> Unit, mangaFromProfile: MutableState<Boolean>, manga: MangaMedia) {
    Log.d("MangaNav", "HOME onMangaInfoClick: id=${manga.id} title='${manga.title}'")
    // The profile path sets this flag to true, so the home path must clear it first or a later
    // reader session would be treated as coming from the profile.
    mangaFromProfile.value = false
    onMangaInfoClick(manga)
}

/**
 * The profile screen passes a favourite anime id in as the tab argument.
 */
private fun launchProfileLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, tab: Int) {
    scope.launch { loadProfileItem(model, tab, context, navState) }
}

private fun downloadUpdate(model: UpdateViewModel, release: GitHubRelease, showUpdateDialog: MutableState<Boolean>) {
    // The dialog is closed before the download starts, so it is not shown while the download runs.
    showUpdateDialog.value = false
    model.setReleaseAndDownload(release)
}

@Composable
private fun AnimatedVisibilityScope.profilePane(
    model: MainViewModel,
    isOnline: Boolean,
    onAnimeClick: Function1<Int, Unit>,
    scope: CoroutineScope,
    context: Context,
    entryDetailTitle: State<String?>,
    showUserProfile: MutableState<Boolean>,
    navState: MutableState<MainNavTab>,
    showExitDialog: MutableState<Boolean>,
    mangaFromProfile: MutableState<Boolean>,
    mangaReaderList: MutableState<List<MangaMedia>>,
    mangaReaderIndex: MutableIntState,
    showMangaReader: MutableState<Boolean>,
) {
    UserProfileScreen(
        model = model,
        isOnline = isOnline,
        navigateUp = { showUserProfile.value = false },
        onAnimeClick = onAnimeClick,
        onFavoriteAnimeClick = { id: Int -> launchProfileLoad(scope, model, context, navState, id) },
        onMangaClick = { manga: MangaMedia ->
            if (entryDetailTitle.value == null) {
                // With no entry detail title, the click only raises the exit dialog and leaves the
                // reader list, index and origin flag unchanged.
                showExitDialog.value = true
            } else {
                mangaFromProfile.value = true
                // The manga is appended without a duplicate check, so opening the same entry twice
                // puts it in the reader list twice.
                mangaReaderList.value = mangaReaderList.value + manga
                // The index is reset only after the list is updated and before the reader is
                // shown, so the reader never opens with the old index.
                mangaReaderIndex.intValue = -1
                showMangaReader.value = true
            }
        },
    )
}
