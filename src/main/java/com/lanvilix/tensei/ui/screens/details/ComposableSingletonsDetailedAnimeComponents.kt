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
import com.lanvilix.tensei.ui.screens.details.`ComposableSingletons$DetailedAnimeComponentsKt` as Singletons


// Shared, capture-free composable content used by the anime details components.
object `ComposableSingletons$DetailedAnimeComponentsKt` {
  /**
   * Runs in a Row slot. The icon has no description because the "Watch Now" text next to it names
   * the action. The 6dp spacer keeps the icon and label apart.
   */
  internal val `lambda$66517431`: @Composable RowScope.() -> Unit =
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
   * No text comes with this icon, so its own description is the only label for the trailer
   * control.
   */
  internal val `lambda$526262721`: @Composable () -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Default.PlayArrow,
  			contentDescription = "Play Trailer",
  			modifier = Modifier.size(size = 34.dp),
  		)
  	}

  /**
   * This title and the message below are two parts of one notice about a missing default
   * extension.
   */
  internal val `lambda$_1318322351`: @Composable () -> Unit =
  	{
  		Text(
  			text = "No Default Extension",
  		)
  	}

  internal val `lambda$_1450646096`: @Composable () -> Unit =
  	{
  		Text(
  			text = "Set a default extension in Settings to enable streaming.",
  		)
  	}

  /**
   * Each action label is its own value, so it can be swapped without affecting the other.
   */
  internal val `lambda$733310776`: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "Go to Settings",
  		)
  	}

  internal val `lambda$468663286`: @Composable RowScope.() -> Unit =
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
    AlertDialog(
        onDismissRequest = onClose,
        title = Singletons.`lambda$_1318322351`,
        text = Singletons.`lambda$_1450646096`,
        confirmButton = { TextButton(onClick = onOpenSettings, content = Singletons.`lambda$733310776`) },
        dismissButton = { TextButton(onClick = onClose, content = Singletons.`lambda$468663286`) },
    )
}
