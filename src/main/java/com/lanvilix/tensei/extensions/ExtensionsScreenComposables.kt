/*
 * Supplies fixed pieces of UI for the extensions screen as lambda values, each created once when
 * the object is first touched. The same instance therefore reaches its slot on every
 * recomposition. RowScope lambdas go into button content, LazyItemScope lambdas into the item
 * blocks of a lazy list, and the plain ones into title, label, placeholder or icon slots. None of
 * them reads state or takes arguments, so per-item data such as names or URLs must be drawn by the
 * caller.
 */
package com.lanvilix.tensei.extensions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the extensions screen.
internal object ExtensionsScreenComposables {
  val repoUrlLabel: @Composable () -> Unit = {
    Text("Repo URL")
  }

  /**
   * Placeholder text shows only while the field is empty and does not become the field's value.
   */
  val repoUrlPlaceholder: @Composable () -> Unit = {
    Text("https://example.com/index.json")
  }

  val addRepoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = "Add repo")
  }

  /**
   * The full-width Box with centered alignment keeps the spinner in the middle of the row, and 48
   * dp of vertical padding adds 96 dp of height around it.
   */
  val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
      modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
      contentAlignment = Alignment.Center
    ) {
      CircularProgressIndicator()
    }
  }

  val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("Retry")
  }

  /**
   * The icon's null contentDescription leaves only the label for accessibility services; a 16 dp
   * icon and a 4 dp gap make this row smaller than the 18 dp and 6 dp install and update buttons.
   */
  val rescanButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Re-scan")
  }

  /**
   * Padding comes before fillMaxWidth and no text alignment is set, so the message starts at the
   * leading edge with 48 dp above and below it.
   */
  val noExtensionsItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      "No extensions found",
      modifier = Modifier.padding(vertical = 48.dp).fillMaxWidth(),
      style = MaterialTheme.typography.titleMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }

  val removeRepoTitle: @Composable () -> Unit = {
    Text("Remove repo?")
  }

  val removeButtonContent: @Composable RowScope.() -> Unit = {
    Text("Remove", color = MaterialTheme.colorScheme.error)
  }

  val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * These icons set an explicit 18 dp size, unlike the lambdas of the same names in
   * ExtensionBrowserScreenComposables, which use Icon's default.
   */
  val copyUrlIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ContentCopy, contentDescription = "Copy URL", modifier = Modifier.size(18.dp))
  }

  val removeRepoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = "Remove repo", modifier = Modifier.size(18.dp))
  }

  /**
   * The three app info icons draw the same thing but are separate properties, so one can be
   * changed without touching the others.
   */
  val animeExtensionAppInfoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "App info", modifier = Modifier.size(20.dp))
  }

  val nsfwBadge: @Composable () -> Unit = {
    Text(
      "NSFW",
      modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
      style = MaterialTheme.typography.labelSmall,
      color = MaterialTheme.colorScheme.onErrorContainer
    )
  }

  val updateIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, contentDescription = "Update", modifier = Modifier.size(20.dp))
  }

  val mangaExtensionAppInfoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "App info", modifier = Modifier.size(20.dp))
  }

  val magnetProviderAppInfoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Info, contentDescription = "App info", modifier = Modifier.size(20.dp))
  }
}
