package com.lanvilix.tensei.ui.screens.manga

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.MangaChapter
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.viewmodel.fetchChapterImages
import com.lanvilix.tensei.viewmodel.loadMangaChapters
import com.lanvilix.tensei.viewmodel.readsOffline
import com.lanvilix.tensei.viewmodel.updateMangaProgress
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * No tint is given, so the icon takes the surrounding content colour. The second argument is the
 * content description.
 */
private val backIcon: (@Composable () -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

/**
 * The RowScope receiver makes this valid only as Row-based content, such as a button's. The 8dp
 * spacer separates icon from label.
 */
private val settingsButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.Settings, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Go to Settings")
}

private val closeTextButtonContent: (@Composable RowScope.() -> Unit) = {
    Text("Close", color = Color.White.copy(alpha = 0.8f))
}

private val retryButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Retry")
}

/**
 * Same label as retryButtonContent, without the icon.
 */
private val retryTextButtonContent: (@Composable RowScope.() -> Unit) = {
    Text("Retry")
}

private val backIconInTopBar: (@Composable () -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onBackground)
}

/**
 * The error colour marks both delete actions as destructive. The 16dp chapter icon is smaller than
 * this 20dp one.
 */
private val deleteAllIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.Delete, contentDescription = "Delete all", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
}

private val clearIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.Close, contentDescription = "Clear", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val deleteChapterIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.Delete, contentDescription = "Delete chapter", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
}

/**
 * Reads a manga chapter by chapter: pages from MangaDex, laid out by the reader setting (vertical scroll or
 * paging left-to-right or right-to-left). [chapterIndex] -1 starts at the first chapter after the tracked
 * progress; [initialProgress] is how far into that chapter to start (0..1). Reaching a chapter's last page
 * writes it as read.
 */
@Composable
fun MangaReaderScreen(
    manga: MangaMedia,
    chapterIndex: Int,
    initialProgress: Float?,
    viewModel: MainViewModel,
    hideStatusBar: Boolean,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val activity = LocalContext.current as Activity
    val view = LocalView.current
    val chapters by viewModel.mangaChapters.collectAsState()
    val tracking by viewModel.mangaTracking.collectAsState()
    val modeName by viewModel.readerMode.collectAsState()
    val mode = ReaderMode.entries.firstOrNull { it.name == modeName } ?: ReaderMode.VERTICAL_SCROLL
    LaunchedEffect(manga.id) {
        if (viewModel.mangaChapters.value == null) viewModel.loadMangaChapters(manga.id, manga.title)
    }
    DisposableEffect(manga.id) {
        applyReaderRotationLock(activity, lock = true)
        applyReaderFullscreen(view, enabled = hideStatusBar)
        ReaderDisposeEffect(manga, activity, view, viewModel, offlineOpen = viewModel.readsOffline)
    }
    BackHandler(onBack = onClose)
    val progress = tracking[manga.id]?.progress ?: manga.progress
    val list = chapters
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when {
            list == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            list.isEmpty() -> ReaderMessage("No chapters found", onClose, onRetry = null)
            else -> {
                val current = remember {
                    mutableIntStateOf(if (chapterIndex >= 0) chapterIndex.coerceAtMost(list.lastIndex)
                    else list.indexOfFirst { it.number > progress }.takeIf { it >= 0 } ?: list.lastIndex)
                }
                val firstChapter = remember { current.intValue }
                val chapter = list[current.intValue]
                val onChapterRead = {
                    if (chapter.number.toInt() > (viewModel.mangaTracking.value[manga.id]?.progress ?: manga.progress)) {
                        viewModel.updateMangaProgress(manga.id, chapter.number.toInt())
                    }
                }
                // Each chapter starts afresh; only the first one opened starts at initialProgress.
                key(chapter.id) {
                    ChapterPages(
                        viewModel, chapter, mode, if (current.intValue == firstChapter) initialProgress else null,
                        onChapterRead = onChapterRead,
                        onNextChapter = { if (current.intValue < list.lastIndex) current.intValue++ },
                        onPrevChapter = { if (current.intValue > 0) current.intValue-- },
                        onClose = onClose,
                        onOpenSettings = onOpenSettings,
                    )
                }
            }
        }
    }
}

@Composable
private fun ChapterPages(
    viewModel: MainViewModel,
    chapter: MangaChapter,
    mode: ReaderMode,
    initialProgress: Float?,
    onChapterRead: () -> Unit,
    onNextChapter: () -> Unit,
    onPrevChapter: () -> Unit,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val images = remember { mutableStateOf<List<String>?>(null) }
    val failed = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt.intValue) {
        failed.value = false
        images.value = viewModel.fetchChapterImages(chapter)
        failed.value = images.value == null
    }
    val showControls = remember { mutableStateOf(false) }
    val page = remember { mutableIntStateOf(0) }
    val onToggleControls = { showControls.value = !showControls.value }
    val onPageChanged = { current: Int, total: Int ->
        page.intValue = current
        if (current == total - 1) onChapterRead()
    }
    val pages = images.value
    Box(Modifier.fillMaxSize()) {
        when {
            failed.value -> ReaderMessage("Couldn't load the pages", onClose) { attempt.intValue++ }
            pages == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            mode == ReaderMode.VERTICAL_SCROLL -> VerticalPages(pages, initialProgress, onPageChanged, onToggleControls, onNextChapter)
            else -> PagedPages(pages, mode == ReaderMode.RIGHT_TO_LEFT, initialProgress, onPageChanged, onToggleControls, onNextChapter, onPrevChapter)
        }
        if (showControls.value) {
            Row(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.7f)).statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, content = backIcon)
                Text(chapter.title, Modifier.weight(1f), color = Color.White)
                Text("${page.intValue + 1} / ${pages?.size ?: 0}", Modifier.padding(end = 16.dp), color = Color.White)
            }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.7f)).padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                TextButton(onClick = onPrevChapter) { Text("Previous chapter") }
                Button(onClick = onOpenSettings, content = settingsButtonContent)
                TextButton(onClick = onNextChapter) { Text("Next chapter") }
            }
        }
    }
}

@Composable
private fun VerticalPages(
    pages: List<String>,
    initialProgress: Float?,
    onPageChanged: (Int, Int) -> Unit,
    onToggleControls: () -> Unit,
    onNextChapter: () -> Unit,
) {
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = ((initialProgress ?: 0f) * pages.lastIndex).roundToInt())
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo }.collect(VerticalCurrentPageCollector { onPageChanged(it.coerceAtMost(pages.lastIndex), pages.size) })
    }
    val content = remember(pages) { VerticalPageContent(pages, onToggleControls) }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        items(pages.size, contentType = VerticalPageContentType(pages), itemContent = content.content)
        item { TextButton(onClick = onNextChapter, modifier = Modifier.fillMaxWidth().padding(24.dp)) { Text("Next chapter") } }
    }
}

@Composable
private fun PagedPages(
    pages: List<String>,
    rightToLeft: Boolean,
    initialProgress: Float?,
    onPageChanged: (Int, Int) -> Unit,
    onToggleControls: () -> Unit,
    onNextChapter: () -> Unit,
    onPrevChapter: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val pagerState = rememberPagerState(((initialProgress ?: 0f) * pages.lastIndex).roundToInt()) { pages.size }
    val isZoomed = remember { mutableStateOf(false) }
    val currentPageZoomed = remember { mutableStateOf(false) }
    val doubleTapTriggers = remember { mutableStateMapOf<Int, Int>() }
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect(PagedPageChangeCollector(onPageChanged, pages))
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = constraints.maxWidth.toFloat()
        // A zoomed page keeps the pager still, so a drag pans the page instead of turning it.
        HorizontalPager(state = pagerState, reverseLayout = rightToLeft, userScrollEnabled = !currentPageZoomed.value, modifier = Modifier.fillMaxSize()) { index ->
            MihonZoomableImage(
                imageUrl = pages[index],
                contentDescription = "Page ${index + 1}",
                modifier = Modifier.fillMaxSize(),
                onSingleTap = { offset ->
                    // The outer thirds turn the page (the left one goes back unless reading right to left).
                    val isPrevZone = when {
                        offset.x < width / 3 -> !rightToLeft
                        offset.x > width * 2 / 3 -> rightToLeft
                        else -> null
                    }
                    if (isPrevZone == null) ToggleControlsTap(onToggleControls)(offset)
                    else scope.launch { handleTapZone(isPrevZone, pagerState, pages, onNextChapter, onPrevChapter) }
                },
                onZoomChanged = { zoomed ->
                    isZoomed.value = zoomed
                    updateCurrentPageZoomed(pagerState, index, isZoomed, currentPageZoomed)
                },
                doubleTapTrigger = doubleTapTriggers[index] ?: 0,
            )
        }
    }
}

@Composable
private fun ReaderMessage(message: String, onClose: () -> Unit, onRetry: (() -> Unit)?) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = Color.White)
        if (onRetry != null) Button(onClick = onRetry, modifier = Modifier.padding(top = 16.dp), content = retryButtonContent)
        TextButton(onClick = onClose, content = closeTextButtonContent)
    }
}

/** Keeps the screen in its current orientation while reading, or lets it follow the device again. */
internal fun applyReaderRotationLock(activity: Activity, lock: Boolean) {
    activity.requestedOrientation = if (lock) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

/** Hides the system bars while reading, or shows them again. */
internal fun applyReaderFullscreen(view: View, enabled: Boolean) {
    val window = (view.context as? Activity)?.window ?: return
    val controller = WindowCompat.getInsetsController(window, view)
    if (enabled) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(WindowInsetsCompat.Type.systemBars())
}
