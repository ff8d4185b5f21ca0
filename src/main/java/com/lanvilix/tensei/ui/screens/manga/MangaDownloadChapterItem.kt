/*
 * Renders one selectable chapter row in a manga download list, showing either a selection checkbox
 * or, while a batch download runs or after it finishes, a per-chapter status icon. The class
 * captures the chapter list, the parallel list of chapter numbers, the already-downloaded numbers
 * and two Compose states, then draws the row for a given index when invoked. Selection lives in
 * the shared selectedChapters state as a set of list indices, while batch progress is read from
 * batchState and matched by chapter number and by index. Tapping a row changes the selection only
 * when no batch is active or complete.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvilix.tensei.data.manga.MangaBatchDownloadState
import com.lanvilix.tensei.data.models.MangaChapter

/**
 * items and chapterChNums are read at the same index, so both must cover every index a caller
 * passes in.
 */
internal class MangaDownloadChapterItem(
    private val items: List<MangaChapter>,
    private val isBatchActive: Boolean,
    private val isBatchComplete: Boolean,
    private val chapterChNums: List<Float>,
    private val downloadedChapterNums: Set<Float>,
    private val selectedChapters: MutableState<Set<Int>>,
    private val batchState: State<MangaBatchDownloadState?>
) {
    /**
     * Called once per lazy list item; the row's look is recomputed on each recomposition from the
     * current selection and batch state.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chapter = items[index]
        // A chapter left in the selection set still shows as unselected once a batch has started
        // or finished.
        val isSelected = selectedChapters.value.contains(index) && !isBatchActive && !isBatchComplete
        val chNum = chapterChNums[index]
        val isDownloaded = chNum in downloadedChapterNums
        // Whole numbers drop the fraction, so 12.0 shows as "12" while 12.5 stays "12.5".
        val chNumDisplay = if (chNum == chNum.toInt().toFloat()) "${chNum.toInt()}" else "$chNum"
        // Per-chapter status is only shown while a batch download is running or has finished
        val itemResult = if (isBatchActive || isBatchComplete) {
            val state = batchState.value
            when {
                // With no batch state yet, every row shows as waiting.
                state == null -> ChapterDownloadResult.PENDING
                // The completed and failed sets are checked before position, so a recorded result
                // overrides the index comparison below.
                chNum in state.completedNumbers -> ChapterDownloadResult.COMPLETED
                chNum in state.failedNumbers -> ChapterDownloadResult.FAILED
                // For example, with currentIndex 3, row 3 spins, row 5 is pending, and row 1 falls
                // to the else branch and counts as completed unless it appears in failedNumbers.
                // Row 3 also falls through to completed once the batch reports isComplete.
                index == state.currentIndex && !state.isComplete -> ChapterDownloadResult.DOWNLOADING
                index > state.currentIndex -> ChapterDownloadResult.PENDING
                else -> ChapterDownloadResult.COMPLETED
            }
        } else null
        // Status tints take precedence over the selection tint; a row with no status and no
        // selection stays transparent.
        val itemBg = when (itemResult) {
            ChapterDownloadResult.DOWNLOADING -> MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)
            ChapterDownloadResult.COMPLETED -> Color(0xFF34D399).copy(alpha = 0.06f)
            ChapterDownloadResult.FAILED -> Color(0xFFFF5252).copy(alpha = 0.06f)
            else -> if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else Color.Transparent
        }
        // The click handler assigns a new set to the state instead of mutating it, which lets
        // Compose see the change and redraw the row.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(itemBg).then(
                if (!isBatchActive && !isBatchComplete) Modifier.clickable { if (isSelected) selectedChapters.value -= index else selectedChapters.value += index } else Modifier
            ).padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A status icon replaces the checkbox whenever a batch result exists, so the two never
            // appear together.
            if (itemResult != null) {
                Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                    when (itemResult) {
                        ChapterDownloadResult.COMPLETED -> Icon(Icons.Default.Check, "Downloaded", Modifier.size(16.dp), tint = Color(0xFF34D399))
                        ChapterDownloadResult.FAILED -> Icon(Icons.Default.Close, "Failed", Modifier.size(16.dp), tint = Color(0xFFFF5252))
                        ChapterDownloadResult.DOWNLOADING -> CircularProgressIndicator(Modifier.size(16.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                        ChapterDownloadResult.PENDING -> Box(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.outlineVariant))
                    }
                }
            } else {
                // The checkbox fills with the primary color and shows a white-on-primary check
                // only while the row is selected.
                Box(modifier = Modifier.size(18.dp).clip(RoundedCornerShape(4.dp)).border(1.5.dp, if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)).background(if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent), contentAlignment = Alignment.Center) {
                    if (isSelected) Icon(Icons.Default.Check, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onPrimary)
                }
            }
            Spacer(Modifier.width(10.dp))
            // Already-downloaded chapters get a dimmer number color, but only when no batch status
            // is shown.
            Text("Ch. $chNumDisplay", Modifier.width(56.dp), if (isDownloaded && itemResult == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(4.dp))
            // The title takes the remaining width and is cut to one line with an ellipsis.
            Text(chapter.title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The trailing green check marks chapters already on the device, and it is hidden
            // while batch status icons are shown.
            if (isDownloaded && itemResult == null) Icon(Icons.Default.Check, "Downloaded", Modifier.size(14.dp), tint = Color(0xFF34D399))
        }
    }
}
