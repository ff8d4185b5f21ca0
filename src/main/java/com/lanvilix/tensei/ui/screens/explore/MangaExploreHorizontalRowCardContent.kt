package com.lanvilix.tensei.ui.screens.explore

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanvilix.tensei.data.models.MangaExploreMedia

/** Opens one manga from its row card. */
internal class MangaExploreHorizontalRowClick(
    private val onMangaClick: (MangaExploreMedia) -> Unit,
    private val manga: MangaExploreMedia,
) : () -> Unit {
    override fun invoke() = onMangaClick(manga)
}

/**
 * A manga row card's face: the cover with its chapter and score badges, the status accent along the bottom and,
 * when card buttons are on, the status and read buttons.
 */
@Composable
internal fun MangaExploreHorizontalRowCardContent(
    imageUrl: String,
    context: Context,
    title: String,
    statusColor: Color,
    item: MangaExploreMedia,
    showMangaCardButtons: Boolean,
    onStatusClick: (MangaExploreMedia) -> Unit,
    statusTextColor: Color,
    onReadClick: (MangaExploreMedia) -> Unit,
    hasStatus: Boolean,
) {
    Box(Modifier.fillMaxSize()) {
        AsyncImage(
            model = ImageRequest.Builder(context).data(imageUrl).build(),
            contentDescription = title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.align(Alignment.TopStart).padding(4.dp)) {
            item.chapters?.let { Surface(shape = RoundedCornerShape(4.dp), color = Color.Black.copy(alpha = 0.7f)) { ChapterLabel(it)() } }
            item.averageScore?.let { Surface(shape = RoundedCornerShape(4.dp), color = Color.Black.copy(alpha = 0.7f)) { ScoreLabel(it)() } }
        }
        if (showMangaCardButtons) {
            Row(Modifier.align(Alignment.BottomEnd)) {
                IconButton(onClick = StatusClickAction(onStatusClick, item)) {
                    Surface(shape = RoundedCornerShape(50), color = Color.White.copy(alpha = 0.85f), contentColor = statusTextColor) {
                        Box(Modifier.padding(4.dp)) { BookmarkIcon(hasStatus)() }
                    }
                }
                IconButton(onClick = MangaReadClick(onReadClick, item)) {
                    Surface(shape = RoundedCornerShape(50), color = Color.White.copy(alpha = 0.85f), contentColor = Color.Black) {
                        Box(Modifier.padding(4.dp)) { ExploreScreenSlots.readIcon() }
                    }
                }
            }
        }
        Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(statusColor))
    }
}
