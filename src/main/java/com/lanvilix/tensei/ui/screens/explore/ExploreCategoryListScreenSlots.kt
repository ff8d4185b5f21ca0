/*
 * Supplies ready-made composable slot lambdas for back, sort, clear-search, info and open icons
 * and a search placeholder. Because each lambda is a val on an object, callers get the same
 * instance on every recomposition.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ExploreCategoryListScreenSlots {
  /**
   * Tinted with onSurface so it reads at full emphasis.
   */
  internal val backIcon: @Composable () -> Unit =
    @Composable { Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back", tint = MaterialTheme.colorScheme.onSurface) }

  /**
   * Tinted with onSurfaceVariant, a lower-emphasis color than the back icon.
   */
  internal val sortIcon: @Composable () -> Unit =
    @Composable { Icon(imageVector = Icons.AutoMirrored.Default.Sort, contentDescription = "Sort", tint = MaterialTheme.colorScheme.onSurfaceVariant) }

  internal val searchPlaceholder: @Composable () -> Unit =
    @Composable { Text("Search in this list...") }

  /**
   * No tint is given, so the icon takes its color from the surrounding content color.
   */
  internal val clearSearchIcon: @Composable () -> Unit =
    @Composable { Icon(imageVector = Icons.Default.Delete, contentDescription = "Clear search") }

  /**
   * Sized to 18dp, smaller than the Icon default of 24dp, matching openIcon.
   */
  internal val infoIcon: @Composable () -> Unit =
    @Composable { Icon(imageVector = Icons.Outlined.Info, contentDescription = "Info", modifier = Modifier.size(18.dp)) }

  internal val openIcon: @Composable () -> Unit =
    @Composable { Icon(imageVector = Icons.Outlined.PlayArrow, contentDescription = "Open", modifier = Modifier.size(18.dp)) }
}
