package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.manga.DownloadedManga
import com.lanvilix.tensei.download.EpisodeDownloadManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The content of a lazy list's item at an index. */
interface LazyContent {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int)
}

@Composable
internal fun DeleteIcon() {
    // Fixed red tint given as an ARGB literal, so theme changes never recolor this icon.
    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFEF5350))
}

/** A downloaded manga: cover, title, its chapters and pages; a tap browses its chapters. */
@Composable
internal fun MangaDownloadsCard(manga: DownloadedManga, isOled: Boolean, onBrowse: () -> Unit, onDelete: () -> Unit) {
    Card(
        onClick = onBrowse,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isOled) Color(0xFF111111) else MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(manga.coverUrl, null, Modifier.size(48.dp, 68.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(manga.mangaTitle, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    "${manga.chapters.size} chapters · ${manga.chapters.sumOf { it.totalPages }} pages",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onDelete) { DeleteIcon() }
        }
    }
}

/** A card that fades in when it first shows. */
@Composable
internal fun AnimatedDownloadCard(content: @Composable () -> Unit) {
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    AnimatedVisibility(visibleState = visible, enter = fadeIn()) { content() }
}

/** A downloaded anime's card: a tap selects it, its delete icon asks to delete its episodes. */
@Composable
internal fun DownloadCardContent(
    download: EpisodeDownloadManager.GroupedDownload,
    isOled: Boolean,
    selectedAnime: MutableState<EpisodeDownloadManager.GroupedDownload?>,
    showDeleteConfirm: MutableState<String?>,
) {
    remember(download, isOled) { DownloadsAnimeCardItem(download, isOled, selectedAnime, showDeleteConfirm) }()
}

/** A downloaded anime: its name, how many episodes and their size. */
@Composable
internal fun DownloadsAnimeCard(group: EpisodeDownloadManager.GroupedDownload, isOled: Boolean, onSelect: () -> Unit, onDelete: () -> Unit) {
    Card(
        onClick = onSelect,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isOled) Color(0xFF111111) else MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(group.animeName, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    "${group.episodes.size} episodes · ${formatBytes(group.episodes.sumOf { maxOf(it.totalBytes, it.downloadedBytes) })}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onDelete) { DeleteIcon() }
        }
    }
}
