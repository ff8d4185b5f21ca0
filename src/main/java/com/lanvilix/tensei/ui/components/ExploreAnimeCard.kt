/*
 * Draws one explore card 130 dp wide: a 185 dp cover with an optional status strip, score badge
 * and buttons, then a two-line title. The status behind the strip comes from the account when
 * signed in and from the device's list otherwise. Each layout pass stores the card's window bounds
 * in a remembered single slot, and a tap passes the latest ones to onAnimeClick. Which buttons
 * show depends on sign-in and on the local status; all of them are drawn by CardButton.
 */
package com.lanvilix.tensei.ui.components

import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.ui.theme.statusColors
import java.util.Locale

/**
 * One anime of an explore row: cover with score and list-status accent, title below. The buttons are the account's
 * (bookmark, play) when signed in, else the device's list (add to planning, or remove when it has a status).
 * onAnimeClick gets the card's window bounds.
 */
@Composable
fun ExploreAnimeCard(
    anime: ExploreAnime,
    animeStatus: String?,
    showStatusColors: Boolean,
    showAnimeCardButtons: Boolean,
    preferEnglishTitles: Boolean,
    onAnimeClick: (RectF?) -> Unit,
    onBookmarkClick: () -> Unit,
    onPlayClick: () -> Unit,
    isLoggedIn: Boolean,
    isOled: Boolean,
    localStatus: String?,
    onAddToLocalPlanning: () -> Unit,
    onRemoveFromLocalStatus: () -> Unit,
) {
    // The English title is used only when preferred and not blank, so a missing one falls back to
    // the main title.
    val title = if (preferEnglishTitles && !anime.titleEnglish.isNullOrBlank()) anime.titleEnglish else anime.title
    // A plain array, not Compose state, so writing it on each layout pass never triggers a
    // recomposition; it stays null until the first layout, and a tap before that passes null.
    val bounds = remember { arrayOfNulls<RectF>(1) }
    // Used only by the accent strip; the buttons read animeStatus and localStatus directly.
    val status = if (isLoggedIn) animeStatus else localStatus
    Column(modifier = Modifier.width(130.dp)) {
        Card(
            modifier = Modifier
                .height(185.dp)
                .fillMaxWidth()
                .onGloballyPositioned { coords ->
                    val rect = coords.boundsInWindow()
                    // Rewritten every time the card moves, so a tap after the row has scrolled
                    // reports where the card is now.
                    bounds[0] = RectF(rect.left, rect.top, rect.right, rect.bottom)
                }
                .clickable { onAnimeClick(bounds[0]) },
            shape = RoundedCornerShape(8.dp),
        ) {
            // This background shows wherever the cover has not loaded.
            Box(Modifier.fillMaxSize().background(if (isOled) Color.Black else MaterialTheme.colorScheme.surfaceVariant)) {
                AsyncImage(model = anime.cover, contentDescription = title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                if (showStatusColors && status != null) {
                    // A status with no entry in statusColors still takes up the 4 dp strip, but it
                    // is drawn transparent.
                    Box(Modifier.fillMaxWidth().height(4.dp).background(statusColors[status] ?: Color.Transparent))
                }
                // The score is divided by ten for display: 85 shows "★ 8.5". Locale.US keeps the
                // decimal point a dot in every locale.
                anime.averageScore?.let { score ->
                    Text(
                        text = "★ ${String.format(Locale.US, "%.1f", score / 10.0)}",
                        color = Color(0xFFFFD700),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                if (showAnimeCardButtons) {
                    Row(Modifier.align(Alignment.BottomEnd).padding(4.dp)) {
                        // When signed in, the bookmark is filled once the anime has any status,
                        // and a play button follows it.
                        if (isLoggedIn) {
                            CardButton(onBookmarkClick) {
                                Icon(
                                    if (animeStatus != null) Icons.Filled.Bookmark else Icons.Outlined.BookmarkAdd,
                                    contentDescription = if (animeStatus != null) "Change status" else "Add status",
                                    modifier = Modifier.size(18.dp),
                                )
                            }
                            CardButton(onPlayClick) { Icon(Icons.Filled.PlayArrow, "Play", modifier = Modifier.size(18.dp)) }
                        } else if (localStatus == null) {
                            // When signed out and the anime is not on the device's list, a single
                            // button adds it to planning.
                            CardButton(onAddToLocalPlanning) { Icon(Icons.Outlined.BookmarkAdd, "Add to planning", modifier = Modifier.size(18.dp)) }
                        } else {
                            // When signed out and the anime already has a local status, a single
                            // button removes it.
                            CardButton(onRemoveFromLocalStatus) { Icon(Icons.Filled.Close, "Remove", modifier = Modifier.size(18.dp)) }
                        }
                    }
                }
            }
        }
        // The fixed 36 dp height fits two lines, so cards in a row line up whatever the length of
        // their titles.
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp).height(36.dp),
        )
    }
}

/**
 * A 32 dp icon button with a half-transparent black disc and a white icon, so it stays readable on
 * any cover.
 */
@Composable
private fun CardButton(onClick: () -> Unit, icon: @Composable () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(32.dp),
        colors = IconButtonDefaults.iconButtonColors(containerColor = Color.Black.copy(alpha = 0.55f), contentColor = Color.White),
        content = icon,
    )
}
