/*
 * Supplies ready-made composable icon content for an offline favorites dialog: a close icon tinted
 * from the current theme, and a fixed red heart sized 24dp for removing an entry.
 */
package com.lanvilix.tensei.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each lambda is built once with the object and reused. The theme colour is read only when a
 * lambda runs inside composition.
 */
internal object OfflineFavoritesDialogSlots {

	// Close icon of the dialog
	internal val closeIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.Close,
			contentDescription = "Close",
			tint = MaterialTheme.colorScheme.onSurface
		)
	}

	// Filled heart used to remove an entry from the favorites
	internal val removeFavoriteIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Filled.Favorite,
			contentDescription = "Remove from favorites",
			modifier = Modifier.size(24.dp),
			tint = Color(0xFFFF1744)
		)
	}

}
