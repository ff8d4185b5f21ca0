/*
 * Shows one anime's detail page and wires its actions and overlays. The composable keeps its own
 * state keyed by the anime id: details, relations and recommendations are fetched once into
 * mutable states, and a one-second progress value animates the carousels in. A LazyColumn renders
 * the header, description, info grid and the four carousel sections, adding each section only once
 * its list is non-empty, so the item count grows as the fetches finish. Swipe-to-dismiss uses a
 * nested-scroll connection and a pointer handler that share the offsetY animatable and a flag
 * telling whether the list is at its top. The status picker and the no-extension notice are shown
 * through two boolean flags below the page.
 */
package com.lanvilix.tensei.ui.screens.details

import android.content.Intent
import android.text.Html
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import coil.compose.AsyncImage
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.OverlayState
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.AnimeRelationNode
import com.lanvilix.tensei.data.models.DetailedAnimeCharacterNode
import com.lanvilix.tensei.data.models.DetailedAnimeData
import com.lanvilix.tensei.data.models.DetailedAnimeMedia
import com.lanvilix.tensei.data.models.DetailedAnimeStaffEdge
import com.lanvilix.tensei.data.models.DetailedAnimeStaffNode
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.ui.theme.statusColors
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


// Shared, capture-free composable content used by the anime details screen.
object DetailedAnimeScreenSlots {
  /**
   * The tint is fixed white rather than taken from the theme, so this icon does not follow the
   * color scheme.
   */
  internal val shareIcon: @Composable () -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Default.Share,
  			contentDescription = "Share",
  			modifier = Modifier.size(size = 24.dp),
  			tint = Color.White,
  		)
  	}

  /**
   * The Box fills whatever size its parent gives and centres the 20dp icon inside it.
   */
  internal val bookmarkAddIcon: @Composable () -> Unit =
  	{
  		Box(
  			modifier = Modifier.fillMaxSize(),
  			contentAlignment = Alignment.Center,
  		) {
  			// The tint comes from the theme's primary colour, unlike the fixed white share icon
  			// above.
  			Icon(
  				imageVector = Icons.Outlined.BookmarkAdd,
  				contentDescription = null,
  				modifier = Modifier.size(size = 20.dp),
  				tint = MaterialTheme.colorScheme.primary,
  			)
  		}
  	}

  /**
   * This matches the "Add to List" content below except for its label. Change size or spacing in
   * both to keep the two states aligned.
   */
  internal val changeStatusLabel: @Composable RowScope.() -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Outlined.BookmarkAdd,
  			contentDescription = null,
  			modifier = Modifier.size(size = 18.dp),
  		)
  		Spacer(modifier = Modifier.width(width = 8.dp))
  		Text(
  			text = "Change",
  			fontWeight = FontWeight.SemiBold,
  		)
  	}

  /**
   * Only an icon is shown here, so "Rate" is the sole accessible label.
   */
  internal val rateIcon: @Composable RowScope.() -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Default.Star,
  			contentDescription = "Rate",
  			modifier = Modifier.size(size = 20.dp),
  		)
  	}

  /**
   * Chosen by the header's status button when listStatus is null; changeStatusLabel replaces it
   * once the anime is on a list.
   */
  internal val addToListLabel: @Composable RowScope.() -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Outlined.BookmarkAdd,
  			contentDescription = null,
  			modifier = Modifier.size(size = 18.dp),
  		)
  		Spacer(modifier = Modifier.width(width = 8.dp))
  		Text(
  			text = "Add to List",
  			fontWeight = FontWeight.SemiBold,
  		)
  	}

  /**
   * Four identical "View All" labels are kept as separate values, so a style change must be made
   * in each one.
   */
  internal val viewAllCharactersText: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  /**
   * Passed to the Staff section header.
   */
  internal val viewAllStaffText: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  /**
   * Passed to the Relations section header.
   */
  internal val viewAllRelationsText: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  /**
   * Passed to the Recommendations section header.
   */
  internal val viewAllRecommendationsText: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  /**
   * Used as a lazy list item. It adds 80dp of empty height wherever the item is placed.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit =
  	{
  		Spacer(modifier = Modifier.height(height = 80.dp))
  	}
}


/** AniList's list statuses with the names the status picker shows. */
val animeListStatuses = listOf(
    "CURRENT" to "Watching",
    "PLANNING" to "Planning",
    "COMPLETED" to "Completed",
    "PAUSED" to "Paused",
    "DROPPED" to "Dropped",
    "REPEATING" to "Rewatching",
)

/**
 * The full page of one anime: header with its actions, description, info grid, then the characters, staff,
 * relations and recommendations carousels, each with "View All". Swiping down from the top dismisses it.
 * [listStatus] is the anime's status on the user's list (account or device), null when it is on none.
 * [onRate] is null where no rating can be given. Characters, staff and the "View All" pages open as overlays
 * through [onOpenOverlay], with [history] (the overlays behind this page) as their back history.
 */
@Composable
fun DetailedAnimeScreen(
    anime: DetailedAnimeData,
    viewModel: MainViewModel,
    preferEnglishTitles: Boolean,
    listStatus: String?,
    hasDefaultExtension: Boolean,
    onDismiss: () -> Unit,
    onSwipeToClose: () -> Unit,
    onWatchNow: () -> Unit,
    onOpenSettings: () -> Unit,
    onStatusSelected: (String) -> Unit,
    onRemove: () -> Unit,
    onRate: (() -> Unit)?,
    onRelationClick: (AnimeRelation) -> Unit,
    onRecommendationClick: (ExploreAnime) -> Unit,
    history: List<OverlayState>,
    onOpenOverlay: (OverlayState) -> Unit,
) {
    // These three states are keyed by anime.id, so opening another anime starts over from null and
    // empty lists instead of showing the previous anime's data.
    val media = remember(anime.id) { mutableStateOf<DetailedAnimeMedia?>(null) }
    val relations = remember(anime.id) { mutableStateOf<List<AnimeRelation>>(emptyList()) }
    val recommendations = remember(anime.id) { mutableStateOf<List<ExploreAnime>>(emptyList()) }
    // The three fetches run one after another in a single coroutine, so relations only appear
    // after the details call returns and recommendations only after that; a null list result
    // becomes empty, which hides its section.
    LaunchedEffect(anime.id) {
        media.value = viewModel.repository.fetchAnimeDetails(anime.id)
        relations.value = viewModel.repository.fetchAnimeRelations(anime.id).orEmpty()
        recommendations.value = viewModel.repository.fetchAnimeRecommendations(anime.id).orEmpty().map { it.toExploreAnime() }
    }
    // Entrance progress for the carousels, from 0 to 1 over 1000 ms; it restarts for each new
    // anime id.
    val cinematic = remember(anime.id) { Animatable(0f) }
    LaunchedEffect(anime.id) { cinematic.animateTo(1f, tween(1000)) }

    // offsetY holds the finger-driven pull and dismissSlideOffset the final slide-out; the page is
    // drawn at their sum.
    val scope = rememberCoroutineScope()
    val offsetY = remember { Animatable(0f) }
    val dismissSlideOffset = remember { Animatable(0f) }
    // The release distance in pixels; for example at density 2.75, 120dp is 330px.
    val dismissThreshold = with(LocalDensity.current) { 120.dp.toPx() }
    val listState = rememberLazyListState()
    val isAtTop = remember { mutableStateOf(true) }
    // Emits whenever the first visible index or its scroll offset changes; IsAtTopCollector gets
    // isAtTop, the same state DismissNestedScroll reads to decide whether a downward drag may move
    // the page.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(IsAtTopCollector(isAtTop))
    }
    // Rebuilt only when the anime id changes, and passed along with the id to pointerInput below.
    val dismissGesture = remember(anime.id) {
        DismissGestureHandler(scope, offsetY, dismissSlideOffset, dismissThreshold, onDismiss, onSwipeToClose)
    }
    // offsetY is remembered once, so this key keeps the same connection for the screen's lifetime.
    val dismissScroll = remember(offsetY) { DismissNestedScroll(scope, offsetY, isAtTop) }
    // The English title is used only when preferred and non-blank; for example, preferred with
    // titleEnglish "  " falls back to anime.title.
    val title = (if (preferEnglishTitles) anime.titleEnglish?.takeIf { it.isNotBlank() } else null) ?: anime.title
    val showStatusPicker = remember { mutableStateOf(false) }
    val showNoExtension = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The offset lambda reads the animatables while placing the page, so the drag and slide values
    // move it without needing a new composition.
    Box(
        Modifier
            .fillMaxSize()
            .offset { IntOffset(0, (offsetY.value + dismissSlideOffset.value).roundToInt()) }
            .background(MaterialTheme.colorScheme.background)
            .pointerInput(anime.id, dismissGesture)
            .nestedScroll(dismissScroll)
    ) {
        // listState is shared with the snapshotFlow above, which tracks whether the list sits at
        // its top.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item {
                // Watch Now calls onWatchNow only when a default extension is set and otherwise
                // opens the notice dialog. The header always gets a non-null rate lambda; canRate
                // decides whether its button is shown at all. Share sends the title and site URL
                // as plain text through a system chooser, with an empty URL when siteUrl is null.
                // A trailer action exists only for a YouTube trailer with a non-null id, so any
                // other trailer hides the play button.
                DetailedAnimeHeader(anime, title, media.value, listStatus, onRate != null,
                    onWatchNow = { if (hasDefaultExtension) onWatchNow() else showNoExtension.value = true },
                    onStatusClick = { showStatusPicker.value = true },
                    onRate = { onRate?.invoke() },
                    onShare = {
                        val text = "$title\n${anime.siteUrl.orEmpty()}"
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        context.startActivity(Intent.createChooser(send, null))
                    },
                    onTrailer = media.value?.trailer?.takeIf { it.site == "youtube" && it.id != null }?.let { trailer ->
                        { context.startActivity(Intent(Intent.ACTION_VIEW, "https://www.youtube.com/watch?v=${trailer.id}".toUri())) }
                    },
                )
            }
            // The description item is added only when the details carry one; its HTML is turned
            // into plain text in compact mode and trimmed.
            media.value?.description?.let { description ->
                item {
                    Text(
                        Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT).toString().trim(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            // Built from both sources; an entry missing from both is dropped by specEntries.
            item { SpecGrid(specEntries(anime, media.value)) }
            // The characters section is added only after the details have loaded and listed at
            // least one character.
            val characters = media.value?.characters?.nodes.orEmpty()
            if (characters.isNotEmpty()) {
                item {
                    Column {
                    // "View All" and each card open overlays that carry history as their back
                    // stack.
                    SectionHeader("Characters", DetailedAnimeScreenSlots.viewAllCharactersText) { onOpenOverlay(OverlayState.AllCastDialog(anime.id, title, history)) }
                    CastRow(characters, cinematic.value) { onOpenOverlay(OverlayState.CharacterDialog(it.id, anime.id, history)) }
                    }
                }
            }
            // The staff section appears under the same rule, using the staff edges.
            val staff = media.value?.staff?.edges.orEmpty()
            if (staff.isNotEmpty()) {
                item {
                    Column {
                    SectionHeader("Staff", DetailedAnimeScreenSlots.viewAllStaffText) { onOpenOverlay(OverlayState.AllStaffDialog(anime.id, title, history)) }
                    // The value staffClickAction returns is invoked at once, so a tap runs its
                    // action right away; whatever it passes on becomes the StaffDialog's first
                    // argument.
                    StaffRow(staff, cinematic.value) { edge ->
                        staffClickAction(edge) { onOpenOverlay(OverlayState.StaffDialog(it, anime.id, history)) }()
                    }
                    }
                }
            }
            // Relations depend on their own fetch, not the details, and are shown only when
            // non-empty.
            if (relations.value.isNotEmpty()) {
                item {
                    Column {
                    SectionHeader("Relations", DetailedAnimeScreenSlots.viewAllRelationsText) { onOpenOverlay(OverlayState.AllRelationsDialog(anime.id, title, history)) }
                    // Relation taps go to the caller's onRelationClick instead of opening an
                    // overlay here.
                    RelationRow(relations.value, cinematic.value, onRelationClick)
                    }
                }
            }
            // Recommendations follow the same non-empty rule and likewise hand their taps to the
            // caller.
            if (recommendations.value.isNotEmpty()) {
                item {
                    Column {
                    SectionHeader("Recommendations", DetailedAnimeScreenSlots.viewAllRecommendationsText) {
                        onOpenOverlay(OverlayState.AllRecommendationsDialog(anime.id, title, history))
                    }
                    RecommendationRow(recommendations.value, preferEnglishTitles, cinematic.value, onRecommendationClick)
                    }
                }
            }
            // Always last, giving 80dp of empty space after the final section.
            item(content = DetailedAnimeScreenSlots.bottomSpacer)
        }
    }

    // The dialogs sit outside the offset Box, so they do not move with the swipe. Each callback
    // clears the flag before forwarding, so the dialog closes whichever choice is made.
    if (showStatusPicker.value) {
        StatusPickerDialog(
            listStatus,
            onSelect = { showStatusPicker.value = false; onStatusSelected(it) },
            onRemove = { showStatusPicker.value = false; onRemove() },
            onClose = { showStatusPicker.value = false },
        )
    }
    // Opening Settings also clears the flag first, then forwards to onOpenSettings.
    if (showNoExtension.value) {
        NoDefaultExtensionDialog(
            onOpenSettings = { showNoExtension.value = false; onOpenSettings() },
            onClose = { showNoExtension.value = false },
        )
    }
}

/** A recommended anime as the carousel shows it. */
fun AnimeRelationNode.toExploreAnime() = ExploreAnime(
    id = id,
    title = title?.romaji ?: title?.english ?: "",
    titleEnglish = title?.english,
    cover = coverImage?.extraLarge ?: "",
    banner = null,
    episodes = episodes,
    latestEpisode = nextAiringEpisode?.episode?.minus(1),
    averageScore = averageScore,
    genres = emptyList(),
    year = null,
    format = format,
)

/** Cubic ease-out of a 0..1 progress. */
fun easeOut(t: Float): Float = 1f - (1f - t) * (1f - t) * (1f - t)

/**
 * Slides the page off the bottom of the screen, then reports the swipe and the dismissal.
 */
fun dismissWithAnimation(
    scope: CoroutineScope,
    dismissSlideOffset: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    onSwipeToClose: () -> Unit,
) {
    // The page slides 3000px down over 250 ms; only after that finishes are onSwipeToClose and
    // then onDismiss called, in that order.
    scope.launch {
        dismissSlideOffset.animateTo(3000f, tween(250))
        onSwipeToClose()
        onDismiss()
    }
}

/**
 * Pulling down while the list is at its top moves the page down (offsetY); scrolling up first takes that
 * offset back. Letting go is judged by [DismissGestureHandler].
 */
private class DismissNestedScroll(
    private val scope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val isAtTop: androidx.compose.runtime.State<Boolean>,
) : NestedScrollConnection {
    /**
     * Acts only when the page is already pulled down and the drag moves upward (negative y). It
     * returns the whole delta, so the list stays still until the pull is taken back.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (offsetY.value <= 0f || available.y >= 0f) return Offset.Zero
        // The current offset and the packed delta are handed to scrollOffsetClamped in a launched
        // coroutine, since animatable updates suspend.
        scope.launch { scrollOffsetClamped(offsetY, offsetY.value, available.packedValue) }
        return available
    }

    /**
     * Downward leftover that the list could not use is taken only at the top of the list and only
     * from the user's own drag, so a fling reaching the top does not pull the page.
     */
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (!isAtTop.value || available.y <= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
        // Claiming all of available keeps any outer scroller from also getting this delta.
        scope.launch { scrollOffset(offsetY, offsetY.value, available.packedValue) }
        return available
    }
}

/**
 * Lays out the banner with share and trailer buttons, the cover next to the title lines, and the
 * action row; every action is a callback from the caller.
 */
@Composable
private fun DetailedAnimeHeader(
    anime: DetailedAnimeData,
    title: String,
    media: DetailedAnimeMedia?,
    listStatus: String?,
    canRate: Boolean,
    onWatchNow: () -> Unit,
    onStatusClick: () -> Unit,
    onRate: () -> Unit,
    onShare: () -> Unit,
    onTrailer: (() -> Unit)?,
) = Column {
    // The banner falls back to the cover when there is none.
    Box(Modifier.fillMaxWidth().height(220.dp)) {
        AsyncImage(
            model = anime.banner ?: anime.cover,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A 40% black layer over the image, under the white share icon and the trailer button.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)))
        // Placed at the top end of the banner.
        IconButton(onClick = onShare, modifier = Modifier.align(Alignment.TopEnd), content = DetailedAnimeScreenSlots.shareIcon)
        // The trailer button is added only when onTrailer is non-null, centred in a 56dp target.
        if (onTrailer != null) {
            IconButton(
                onClick = onTrailer,
                modifier = Modifier.align(Alignment.Center).size(56.dp),
                content = DetailedAnimeComponentsSlots.playTrailerIcon,
            )
        }
    }
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // At 110dp wide and a 0.7 aspect ratio, the cover is about 157dp tall.
        Card(Modifier.width(110.dp).aspectRatio(0.7f), shape = RoundedCornerShape(12.dp)) {
            AsyncImage(model = anime.cover, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground)
            // The English title is repeated only when it differs from the displayed title, so it
            // is hidden when it is the title shown.
            if (anime.titleEnglish != null && anime.titleEnglish != title) {
                Text(anime.titleEnglish, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Genres are joined with " · "; the line is skipped when there are none.
            if (anime.genres.isNotEmpty()) {
                Text(anime.genres.joinToString(" · "), style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary)
            }
            // Only the first studio's name shows here; the info grid lists all of them.
            media?.studios?.nodes?.firstOrNull()?.name?.let {
                Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    // statusColors is looked up by the raw status key; with no status or no entry for it, the
    // outline button uses the primary colour.
    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onWatchNow, content = DetailedAnimeComponentsSlots.watchNowLabel)
        val statusColor = listStatus?.let { statusColors[it] }
        OutlinedButton(
            onClick = onStatusClick,
            content = if (listStatus == null) DetailedAnimeScreenSlots.addToListLabel else DetailedAnimeScreenSlots.changeStatusLabel,
            colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(
                contentColor = statusColor ?: MaterialTheme.colorScheme.primary,
            ),
        )
        // The rate button is left out entirely when the caller passed no onRate.
        if (canRate) FilledTonalButton(onClick = onRate, content = DetailedAnimeScreenSlots.rateIcon)
    }
}

/** The info grid's entries; an unknown value leaves its entry out. */
private fun specEntries(anime: DetailedAnimeData, media: DetailedAnimeMedia?): List<SpecEntry> = listOfNotNull(
    (anime.format ?: media?.format)?.let { SpecEntry("Format", it.replace('_', ' ')) },
    anime.episodes?.let { SpecEntry("Episodes", it.toString()) },
    (media?.status ?: anime.status)?.let { SpecEntry("Status", it.replace('_', ' ').lowercase().replaceFirstChar { c -> c.uppercase() }) },
    anime.year?.let { SpecEntry("Year", it.toString()) },
    anime.averageScore?.let { SpecEntry("Score", "$it%") },
    anime.latestEpisode?.let { SpecEntry("Latest Episode", it.toString()) },
    media?.studios?.nodes?.mapNotNull { it.name }?.takeIf { it.isNotEmpty() }
        ?.let { SpecEntry("Studios", it.joinToString(), fullSpan = true) },
)

/**
 * Packs the entries into rows of at most two; each cell has weight 1, so a lone entry fills the
 * row and a pair splits it equally.
 */
@Composable
private fun SpecGrid(entries: List<SpecEntry>) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The rows are rebuilt on every composition from the entry order.
        val rows = mutableListOf<List<SpecEntry>>()
        entries.forEach { entry ->
            val last = rows.lastOrNull()
            // An entry starts a new row when it is full-span, when there is no row yet, when the
            // last row holds two, or when the last row is full-span. For example, Format,
            // Episodes, Status, Year, Score and Studios give [Format, Episodes], [Status, Year],
            // [Score], [Studios].
            if (entry.fullSpan || last == null || last.size == 2 || last.first().fullSpan) rows += listOf(entry)
            else rows[rows.lastIndex] = last + entry
        }
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { entry ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        modifier = Modifier.weight(1f),
                    ) {
                        Column(Modifier.padding(8.dp)) {
                            Text(entry.label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(entry.value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Puts the bold title at the start and the "View All" button at the end, with the given slot as
 * the button's content.
 */
@Composable
private fun SectionHeader(title: String, viewAll: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, onViewAll: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
        TextButton(onClick = onViewAll, content = viewAll)
    }
}

/**
 * Converts 12dp to pixels and multiplies by the density once more; for example, at density 3 that
 * is 36px × 3 = 108.
 */
@Composable
private fun carouselCameraDistance() = with(LocalDensity.current) { 12.dp.toPx() * density }

@Composable
private fun CastRow(characters: List<DetailedAnimeCharacterNode>, cinematicProgress: Float, onCharacterClick: (DetailedAnimeCharacterNode) -> Unit) {
    val castListState = rememberLazyListState()
    // Derived from the row's own state, so readers see a change only when scrolling starts or
    // stops.
    val isCastScrolling = remember { derivedStateOf { castListState.isScrollInProgress } }
    // The row's list state and the scrolling flag are passed into CastItemContent along with the
    // cards' data.
    val content = CastItemContent(characters, cinematicProgress, carouselCameraDistance(), onCharacterClick, castListState, isCastScrolling)
    LazyRow(state = castListState, contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Items are keyed by character id. Each item runs content with the lazy item scope as its
        // receiver.
        items(characters.size, key = CastItemKey({ _, node -> node.id }, characters), contentType = CastItemContentType(characters)) { index ->
            with(content) { invoke(index) }
        }
    }
}

@Composable
private fun StaffRow(staff: List<DetailedAnimeStaffEdge>, cinematicProgress: Float, onStaffClick: (DetailedAnimeStaffEdge) -> Unit) {
    val staffListState = rememberLazyListState()
    val isStaffScrolling = remember { derivedStateOf { staffListState.isScrollInProgress } }
    val content = StaffEdgeItem(staff, staffListState, cinematicProgress, onStaffClick, carouselCameraDistance(), isStaffScrolling)
    LazyRow(state = staffListState, contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Staff items are keyed by their position in the list, not by any id.
        items(staff.size, key = StaffItemKey({ index, _ -> index }, staff), contentType = StaffItemContentType(staff)) { index ->
            content(this, index)
        }
    }
}

@Composable
private fun RelationRow(relations: List<AnimeRelation>, cinematicProgress: Float, onRelationClick: (AnimeRelation) -> Unit) {
    val cameraDistance = carouselCameraDistance()
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each card's entrance is staggered by 40 ms per index and eased. For example, at progress
        // 0.5 the card at index 5 gets (500 − 200) / 1000 = 0.3, eased to 1 − 0.7³ ≈ 0.657.
        itemsIndexed(relations, key = { index, _ -> index }) { index, relation ->
            val progress = easeOut(((cinematicProgress * 1000f - index * 40f) / 1000f).coerceIn(0f, 1f))
            // Once the progress reaches 1, every card is forced to 1; otherwise index 5 would
            // still get (1000 − 200) / 1000 = 0.8, eased to 0.992.
            val intro = if (cinematicProgress >= 1f) 1f else progress
            // The first value passed runs from 0.85 at intro 0 to 1 at intro 1, and intro is also
            // passed on its own.
            Column(
                Modifier
                    .width(110.dp)
                    .relationCardGraphicsLayer(0.85f + 0.15f * intro, 1f, intro, 1f, 0f, 0f, cameraDistance)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = relationClickAction(onRelationClick, relation))
                    .padding(4.dp)
            ) {
                // A 0.75-ratio poster on a near-black card, with the relation type label over its
                // bottom-start corner.
                Box(Modifier.fillMaxWidth().aspectRatio(0.75f)) {
                    Card(
                        modifier = Modifier.fillMaxSize(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF0A0A0A)),
                    ) { RelationImage(relation) }
                    Surface(
                        modifier = Modifier.padding(6.dp).align(Alignment.BottomStart),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.Black.copy(alpha = 0.8f),
                    ) { RelationTypeLabel(relation) }
                }
                Spacer(Modifier.height(8.dp))
                // Titles are limited to two lines and end with an ellipsis.
                Text(
                    relation.title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
private fun RecommendationRow(
    recommendations: List<ExploreAnime>,
    preferEnglishTitles: Boolean,
    cinematicProgress: Float,
    onRecommendationClick: (ExploreAnime) -> Unit,
) {
    val recListState = rememberLazyListState()
    val isRecScrolling = remember { derivedStateOf { recListState.isScrollInProgress } }
    // Each tap builds a RecommendationClick for that item and invokes it at once.
    val content = RecommendationItem(
        recommendations, preferEnglishTitles, cinematicProgress, carouselCameraDistance(),
        { rec -> RecommendationClick(rec, onRecommendationClick)() }, recListState, isRecScrolling,
    )
    LazyRow(state = recListState, contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each key comes from casting the item to ExploreAnime and taking its id.
        items(recommendations.size, key = RecommendationItemKey({ _, rec -> (rec as ExploreAnime).id }, recommendations),
            contentType = RecommendationItemContentType(recommendations)) { index -> content(this, index) }
    }
}

/**
 * Binds one character to the click callback as a no-argument function.
 */
internal class CastItemClick(
    private val node: DetailedAnimeCharacterNode,
    private val onCharacterClick: (DetailedAnimeCharacterNode) -> Unit,
) : () -> Unit {
    /**
     * Forwards the stored node.
     */
    override fun invoke() = onCharacterClick(node)
}

/**
 * Binds one staff edge to the click callback in the same way.
 */
internal class StaffEdgeClickHandler(
    private val staffEdge: DetailedAnimeStaffEdge,
    private val onStaffClick: (DetailedAnimeStaffEdge) -> Unit,
) : () -> Unit {
    override fun invoke() = onStaffClick(staffEdge)
}

/** The cast card's carousel transform: entrance scale and fade, squash and tilt by distance from the centre. */
internal class CastCardTransform(
    private val scale: Float,
    private val alpha: Float,
    private val scaleXFactor: Float,
    private val scaleYFactor: Float,
    private val rotationXAngle: Float,
    private val rotationYAngle: Float,
    private val cameraDistancePx: Float,
) : (GraphicsLayerScope) -> Unit {
    /**
     * Each call sets all six layer properties. The entrance scale multiplies each axis factor; for
     * example, scale 0.9 with scaleXFactor 0.95 gives scaleX 0.855.
     */
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = scale * scaleXFactor
        layer.scaleY = scale * scaleYFactor
        layer.alpha = alpha
        layer.rotationX = rotationXAngle
        layer.rotationY = rotationYAngle
        layer.cameraDistance = cameraDistancePx
    }
}

/** The staff card's carousel transform: fly-in times distance scale and fade, with tilt. */
internal class StaffGraphicsBlock(
    private val flyScale: Float,
    private val scale: Float,
    private val flyAlpha: Float,
    private val alpha: Float,
    private val rotX: Float,
    private val rotY: Float,
    private val cameraDistancePx: Float,
) : (GraphicsLayerScope) -> Unit {
    /**
     * Both axes get the same product, and alpha multiplies as well; for example, flyAlpha 0.5 with
     * alpha 0.8 gives 0.4.
     */
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = flyScale * scale
        layer.scaleY = flyScale * scale
        layer.alpha = flyAlpha * alpha
        layer.rotationX = rotX
        layer.rotationY = rotY
        layer.cameraDistance = cameraDistancePx
    }
}

/**
 * Draws only the character image inside the card's column.
 */
@Composable
internal fun ColumnScope.CastCardContent(node: DetailedAnimeCharacterNode) = CharacterImage(node)

/**
 * Draws only the staff image inside the card's column.
 */
@Composable
internal fun ColumnScope.StaffCardContent(staff: DetailedAnimeStaffNode) = StaffImage(staff)

/**
 * Lists the six statuses, with the current one in primary colour and bold. Tapping a row forwards
 * its AniList key, not its label.
 */
@Composable
private fun StatusPickerDialog(listStatus: String?, onSelect: (String) -> Unit, onRemove: () -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (listStatus == null) "Add to List" else "Change Status") },
        text = {
            Column {
                // The title reads "Add to List" or "Change Status" to match listStatus, and the
                // Remove button appears only when the anime is already on a list.
                animeListStatuses.forEach { (status, label) ->
                    Text(
                        label,
                        color = if (status == listStatus) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (status == listStatus) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.fillMaxWidth().clickable { onSelect(status) }.padding(vertical = 12.dp),
                    )
                }
            }
        },
        confirmButton = { if (listStatus != null) TextButton(onClick = onRemove) { Text("Remove") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}
