package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * White at 40% alpha, which relies on a dark surface behind it to stay legible.
 */
private val lastChapterLabel: (@Composable () -> Unit) = {
    Text("Enter last read chapter", color = Color.White.copy(alpha = 0.4f))
}

private val saveRatingButtonContent: (@Composable RowScope.() -> Unit) = {
    Text("Save Rating", fontWeight = FontWeight.Bold)
}

/** AniList's manga list statuses and their names. */
private val MANGA_STATUSES = listOf(
    "CURRENT" to "Reading",
    "PLANNING" to "Planning",
    "COMPLETED" to "Completed",
    "PAUSED" to "Paused",
    "DROPPED" to "Dropped",
    "REPEATING" to "Rereading",
)

internal fun mangaStatusLabel(status: String?): String = MANGA_STATUSES.firstOrNull { it.first == status }?.second ?: status.orEmpty()

/**
 * Chooses the manga's list status and last read chapter. A new status is saved with the chapter; the same status
 * saves the chapter alone. [onRemoveTracking] is null while the manga is not tracked.
 */
@Composable
fun MangaStatusDialog(
    currentStatus: String?,
    currentProgress: Int,
    onDismiss: () -> Unit,
    onStatusChange: (String?, Int?) -> Unit,
    onProgressChange: (Int) -> Unit,
    onRemoveTracking: (() -> Unit)?,
) {
    val status = remember { mutableStateOf(currentStatus ?: "CURRENT") }
    val progress = remember { mutableStateOf(currentProgress.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Reading status") },
        text = {
            Column {
                for ((value, label) in MANGA_STATUSES) {
                    Row(Modifier.fillMaxWidth().clickable { status.value = value }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = status.value == value, onClick = { status.value = value })
                        Text(label)
                    }
                }
                OutlinedTextField(
                    value = progress.value,
                    onValueChange = { text -> progress.value = text.filter { it.isDigit() } },
                    label = lastChapterLabel,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val chapter = progress.value.toIntOrNull() ?: 0
                if (status.value != currentStatus) onStatusChange(status.value, chapter) else onProgressChange(chapter)
            }) { Text("Save") }
        },
        dismissButton = {
            if (onRemoveTracking != null) TextButton(onClick = onRemoveTracking) { Text("Remove", color = MaterialTheme.colorScheme.error) }
        }
    )
}

/** Rates the manga from 0 to 10 in steps of 0.5, saved on AniList's 100-point scale. */
@Composable
fun MangaRatingDialog(currentScore: Int, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    val score = remember { mutableFloatStateOf(currentScore / 10f) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rating: ${score.floatValue}") },
        text = { Slider(value = score.floatValue, onValueChange = { score.floatValue = Math.round(it * 2) / 2f }, valueRange = 0f..10f, steps = 19) },
        confirmButton = { Button(onClick = { onSave(Math.round(score.floatValue * 10)) }, content = saveRatingButtonContent) }
    )
}
