package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.MangaRelation
import com.lanvilix.tensei.ui.screens.manga.MangaReaderScreen
import com.lanvilix.tensei.viewmodel.clearMangaDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the reader; the manga stack is only popped when no detail screen sits behind it.
private fun onReaderClose(
    detailManga: MangaMedia,
    mainViewModel: MainViewModel,
    isReaderOpen: MutableState<Boolean>,
    autoShowChapters: MutableState<Boolean>,
    isDetailBehind: MutableState<Boolean>,
    readerStack: MutableState<List<MangaMedia>>,
    readerProgress: MutableState<Float?>
) {
    // Returns early when the reader is already closed, so a repeated close never pops the stack a
    // second time.
    if (!isReaderOpen.isReaderOpen()) return
    Log.d("MangaNav", "READER onClose INVOKED — closing reader (manga.id=${detailManga.id}) autoShowChapters=${autoShowChapters.isAutoShowChapters()} detailBehind=${isDetailBehind.isDetailBehind()} stackDepth=${readerStack.readerStack().size}")
    autoShowChapters.setAutoShowChapters(false)
    isReaderOpen.setReaderOpen(false)
    readerProgress.setReaderProgress(null)
    // With a detail screen behind the reader, that screen stays on the stack and keeps its loaded
    // detail; only a reader opened on its own removes its entry and clears the detail.
    if (!isDetailBehind.isDetailBehind()) {
        // Calling dropLast(1) on an empty list gives an empty list, so an empty stack does not
        // throw here.
        readerStack.setReaderStack(readerStack.readerStack().dropLast(1))
        if (readerStack.readerStack().isEmpty()) isDetailBehind.setDetailBehind(false)
        mainViewModel.clearMangaDetail()
    }
}

@Composable
private fun readerContent(
    detailManga: MangaMedia,
    mainViewModel: MainViewModel,
    hideStatusBar: Boolean,
    onClose: () -> Unit,
    readerIndex: MutableIntState,
    readerProgress: MutableState<Float?>,
    showSettings: MutableState<Boolean>,
    settingsTab: MutableState<String>
) {
    val chapterIdx = readerIndex.readerIndex()
    val initialPage = readerProgress.readerProgress()
    // Keyed on onClose, so the lambda is rebuilt whenever the close callback changes.
    val onOpenSettings = remember(onClose) {
        {
            Log.d("MangaNav", "READER onOpenSettings — closing reader and opening Settings → Reader")
            // The reader is closed first, and then Settings opens on the "reader" tab.
            onClose()
            showSettings.setSettingsVisible(true)
            settingsTab.setSettingsTab("reader")
        }
    }
    MangaReaderScreen(
        detailManga,
        chapterIdx,
        initialPage,
        mainViewModel,
        hideStatusBar,
        onClose,
        onOpenSettings
    )
}
private fun onAllRelationsMangaRelation(
    currentOverlay: MangaOverlay,
    scope: CoroutineScope,
    onMediaClick: (MangaMedia) -> Unit,
    overlays: MutableState<List<MangaOverlay>>,
    currentOverlayState: MutableState<MangaOverlay>,
    mainViewModel: MainViewModel,
    context: Context,
    overlayState: MutableState<OverlayState>,
    debugInfo: MutableState<String?>,
    zoomedImage: MutableState<Float?>,
    autoShowChapters: MutableState<Boolean>,
    relation: MangaRelation
) {
    // Precondition: currentOverlay must be AllRelations, or the cast throws ClassCastException.
    val parentAllRelations = currentOverlay as MangaOverlay.AllRelations
    // Pushes a new AllRelations with the parent's id and title before clearing the overlay, so the
    // list can be shown again later.
    overlays.setOverlays(overlays.overlays() + MangaOverlay.AllRelations(parentAllRelations.mangaId, parentAllRelations.mangaTitle))
    currentOverlayState.setOverlay(MangaOverlay.None)
    // A null format counts as manga. Any other format outside this list is opened through the
    // coroutine path instead of onMediaClick.
    if (relation.format != null && relation.format !in listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")) {
        scope.launch {
            openMangaRelation(mainViewModel, relation, context, overlayState, debugInfo, zoomedImage)
        }
    } else {
        // A missing chapter count becomes 0.
        onMediaClick(MangaMedia(
            id = relation.id, title = relation.title,
            coverImage = relation.cover, chapters = relation.chapters ?: 0,
            averageScore = relation.averageScore,
            format = relation.format
        ))
        autoShowChapters.setAutoShowChapters(false)
    }
}

private fun onAllRecommendationsManga(
    currentOverlay: MangaOverlay,
    onMediaClick: (MangaMedia) -> Unit,
    overlays: MutableState<List<MangaOverlay>>,
    overlay: MutableState<MangaOverlay>,
    autoShowChapters: MutableState<Boolean>,
    rec: MangaMedia
) {
    // Precondition: currentOverlay must be AllRecommendations, or the cast throws.
    val parentAllRecs = currentOverlay as MangaOverlay.AllRecommendations
    overlays.setOverlays(overlays.overlays() + MangaOverlay.AllRecommendations(parentAllRecs.mangaId, parentAllRecs.mangaTitle))
    overlay.setOverlay(MangaOverlay.None)
    onMediaClick(rec)
    autoShowChapters.setAutoShowChapters(false)
}

@Composable
private fun extensionsButton(
    extensionsState: State<ExtensionsUiState>,
    showSourcePrompt: MutableState<Boolean>,
    overlayState: MutableState<OverlayState>,
    showSettings: MutableState<Boolean>,
    settingsTab: MutableState<String>
) {
    // Keyed on the State object rather than its value. The lambda reads the extension list at
    // click time, so the tab it picks is always current.
    val onClick = remember(extensionsState) {
        {
            showSourcePrompt.setSourcePromptVisible(false)
            overlayState.setOverlayState(OverlayState.None)
            showSettings.setSettingsVisible(true)
            // With no extensions installed this goes to "extensions", and otherwise to "stream".
            settingsTab.setSettingsTab(if (extensionsState.extensionsState().extensions.isEmpty()) "extensions" else "stream")
        }
    }
    TextButton(onClick = onClick) {
        // The label uses the same empty-list test as the click target, so the text matches where
        // the button leads.
        Text(if (extensionsState.extensionsState().extensions.isEmpty()) "Go to Extensions" else "Go to Stream Settings")
    }
}

@Composable
private fun closeButton(showSourcePrompt: MutableState<Boolean>) {
    // Has no key, so one lambda is kept for every recomposition and uses the first
    // showSourcePrompt it was given.
    val onClick = remember {
        {
            showSourcePrompt.setSourcePromptVisible(false)
        }
    }
    TextButton(onClick = onClick) {
        Text("Close")
    }
}
