/*
 * Supplies fixed Compose content for the anime details screen as lambdas stored once in an object,
 * plus a dialog that plugs several of them into an AlertDialog. The lambdas capture nothing from
 * their callers, so every use site reuses the same instance. The dialog only routes its two
 * callbacks to the dismiss request and the two buttons.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp


// Shared, capture-free composable content used by the anime details components.
object DetailedAnimeComponentsSlots {
  /**
   * Typed with a RowScope receiver so it can be passed as button content; the 6 dp spacer
   * separates the 20 dp icon from the label.
   */
  internal val watchNowLabel: @Composable RowScope.() -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Default.PlayArrow,
  			contentDescription = null,
  			modifier = Modifier.size(size = 20.dp),
  		)
  		Spacer(modifier = Modifier.width(width = 6.dp))
  		Text(
  			text = "Watch Now",
  			fontWeight = FontWeight.SemiBold,
  			style = MaterialTheme.typography.labelLarge,
  		)
  	}

  /**
   * Unlike the watch label's icon, this one carries a content description, since no text sits
   * beside it inside this lambda.
   */
  internal val playTrailerIcon: @Composable () -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Default.PlayArrow,
  			contentDescription = "Play Trailer",
  			modifier = Modifier.size(size = 34.dp),
  		)
  	}

  internal val noExtensionTitle: @Composable () -> Unit =
  	{
  		Text(
  			text = "No Default Extension",
  		)
  	}

  internal val noExtensionText: @Composable () -> Unit =
  	{
  		Text(
  			text = "Set a default extension in Settings to enable streaming.",
  		)
  	}

  /**
   * Both button labels take a RowScope receiver to match the content slot of TextButton.
   */
  internal val goToSettingsLabel: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "Go to Settings",
  		)
  	}

  internal val cancelLabel: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "Cancel",
  		)
  	}
}


/**
 * Shown by "Watch Now" when no default extension is set: leads to Settings or closes.
 */
@Composable
fun NoDefaultExtensionDialog(onOpenSettings: () -> Unit, onClose: () -> Unit) {
    // A dismiss request such as tapping outside or pressing back calls onClose, the same callback
    // as Cancel, so both paths share one exit.
    AlertDialog(
        onDismissRequest = onClose,
        title = DetailedAnimeComponentsSlots.noExtensionTitle,
        text = DetailedAnimeComponentsSlots.noExtensionText,
        confirmButton = { TextButton(onClick = onOpenSettings, content = DetailedAnimeComponentsSlots.goToSettingsLabel) },
        dismissButton = { TextButton(onClick = onClose, content = DetailedAnimeComponentsSlots.cancelLabel) },
    )
}
