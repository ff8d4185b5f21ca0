package com.lanvilix.tensei.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.ui.components.displayTitle
import com.lanvilix.tensei.ui.screens.home.animeListTitle
import com.lanvilix.tensei.ui.screens.home.homeListOrder

/**
 * The episode count typed into the progress dialog: a whole number from 0 up, else null (the dialog then saves
 * nothing).
 */
fun parseEpisodeInput(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it >= 0 }

/**
 * The list entry of one anime: pick a status, or go on to its progress, its rating, or remove it.
 */
@Composable
fun AnimeStatusDialog(
    anime: AnimeMedia,
    preferEnglishTitles: Boolean,
    onDismiss: () -> Unit,
    onStatusSelected: (String) -> Unit,
    onEditProgress: () -> Unit,
    onEditRating: () -> Unit,
    onRemove: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(anime.displayTitle(preferEnglishTitles)) },
        text = {
            Column {
                for (status in homeListOrder) {
                    Text(
                        (if (status == anime.listStatus) "• " else "") + animeListTitle(status),
                        Modifier.fillMaxWidth().clickable { onStatusSelected(status) }.padding(vertical = 10.dp),
                    )
                }
                Text("Set progress", Modifier.fillMaxWidth().clickable(onClick = onEditProgress).padding(vertical = 10.dp))
                Text("Rate", Modifier.fillMaxWidth().clickable(onClick = onEditRating).padding(vertical = 10.dp))
                Text("Remove from list", Modifier.fillMaxWidth().clickable(onClick = onRemove).padding(vertical = 10.dp))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/**
 * Asks for the last watched episode; Save does nothing until the entry is a number.
 */
@Composable
fun EpisodeProgressDialog(anime: AnimeMedia, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    var text by remember { mutableStateOf(anime.progress.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Progress (${anime.totalEpisodes ?: "?"} episodes)") },
        text = {
            OutlinedTextField(
                text, { text = it },
                placeholder = HomeDialogSlots.episodeInputPlaceholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        },
        confirmButton = { TextButton(onClick = { parseEpisodeInput(text)?.let(onSave) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The user's score for an anime, 0 to 10.
 */
@Composable
fun RatingDialog(anime: AnimeMedia, onDismiss: () -> Unit, onSave: (Int) -> Unit) {
    var score by remember { mutableFloatStateOf(anime.score.toFloat()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Rating: ${score.toInt()} / 10") },
        text = { Slider(score, { score = it }, valueRange = 0f..10f, steps = 9) },
        confirmButton = { Button(onClick = { onSave(score.toInt()) }, content = HomeDialogSlots.saveRatingButtonContent) },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
