package com.lanvilix.tensei.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Dialog text slots held as shared values; they capture no state, so every use reuses one instance
 * across recompositions.
 */
internal object HomeDialogSlots {

	// Placeholder shown in the episode input field
	internal val episodeInputPlaceholder: @Composable () -> Unit = {
		Text(
			text = "Enter last watched episode",
			color = Color.White.copy(alpha = 0.4f)
		)
	}

	// Content of the rating dialog's save button
	internal val saveRatingButtonContent: @Composable RowScope.() -> Unit = {
		Text(
			text = "Save Rating",
			fontWeight = FontWeight.Bold
		)
	}

}
