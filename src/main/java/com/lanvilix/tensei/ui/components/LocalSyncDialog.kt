/*
 * Asks what to do with the anime stored on the device, showing their count, and maps each of three
 * buttons and the dismiss gesture to its own callback. The dialog holds no state, so the caller
 * decides when it closes.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Offered after sign-in when anime were tracked locally while signed out.
 */
@Composable
fun LocalSyncDialog(
    localAnimeCount: Int,
    onDismiss: () -> Unit,
    onDiscard: () -> Unit,
    onAdd: () -> Unit,
    onOverwrite: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sync local list") },
        text = { Text("You have $localAnimeCount anime saved on this device. What should happen to them?") },
        confirmButton = {
            Column {
                // All three choices are stacked in the confirm slot, so there is no separate
                // dismiss button; backing out of the dialog reaches only onDismiss.
                TextButton(onClick = onAdd) { Text("Add only new") }
                TextButton(onClick = onOverwrite) { Text("Overwrite account") }
                TextButton(onClick = onDiscard) { Text("Discard local") }
            }
        },
    )
}
