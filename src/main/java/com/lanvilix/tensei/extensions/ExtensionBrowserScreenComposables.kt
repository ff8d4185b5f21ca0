/*
 * Holds fixed pieces of UI as lambda values instead of composable functions. Each property is
 * built once, when the object is first used, so a screen passes the same instance to its Material
 * slot on every recomposition. Lambdas with a RowScope receiver fit the content slot of Material 3
 * buttons. The plain ones fit title, label, placeholder and icon slots.
 */
package com.lanvilix.tensei.extensions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the extension browser screen.
internal object ExtensionBrowserScreenComposables {
  /**
   * Only the text is tinted with the theme's error color; the button around it keeps the colors
   * its caller gives it.
   */
  val removeButtonContent: @Composable RowScope.() -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
  }

  val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  val removeRepoTitle: @Composable () -> Unit = {
    Text("Remove repo?")
  }

  val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * These icons set no size modifier, so they take Icon's default size.
   */
  val copyUrlIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ContentCopy, contentDescription = "Copy URL")
  }

  val removeRepoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = "Remove repo")
  }

  val searchLabel: @Composable () -> Unit = {
    Text("Search")
  }

  val filterPlaceholder: @Composable () -> Unit = {
    Text("Filter extensions...")
  }

  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Search")
  }

  val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Clear")
  }

  /**
   * No background is drawn here, so the onErrorContainer text color relies on the caller placing
   * the badge on a matching surface; the 4 dp by 1 dp padding is its only spacing.
   */
  val nsfwBadge: @Composable () -> Unit = {
    Text(
      "NSFW",
      modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
      style = MaterialTheme.typography.labelSmall,
      color = MaterialTheme.colorScheme.onErrorContainer
    )
  }

  /**
   * A null contentDescription keeps the icon out of accessibility output, so only the label is
   * read; the 18 dp icon and 6 dp gap sit beside the text in the button's row.
   */
  val updateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Update")
  }

  val installButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Install")
  }
}
