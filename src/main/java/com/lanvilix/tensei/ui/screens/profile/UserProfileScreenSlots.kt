/*
 * Holds the profile screen's fixed icon and text pieces as composable lambdas kept in one object,
 * so callers pass the same lambda instance each time instead of building a new one inline. Plain
 * lambdas fit title or icon slots, while the RowScope ones fit slots whose content runs inside a
 * row, such as Material 3 button content. Anime and manga have their own copies, so editing one
 * leaves the other unchanged.
 */
package com.lanvilix.tensei.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object UserProfileScreenSlots {
    /**
     * Tinted from the theme, so it follows the current color scheme at draw time.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onSurface)
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, "Share", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    internal val animeRemoveFavoriteTitle: @Composable () -> Unit = {
        Text("Remove Favorite")
    }

    internal val animeRemoveText: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val animeRemoveCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Size and color are fixed here rather than taken from the theme, and the description is what
     * accessibility services announce.
     */
    internal val animeFavoriteHeart: @Composable () -> Unit = {
        Icon(Icons.Filled.Favorite, "Remove from favorites", Modifier.size(24.dp), Color(0xFFFF1744))
    }

    internal val mangaRemoveFavoriteTitle: @Composable () -> Unit = {
        Text("Remove Favorite")
    }

    internal val mangaRemoveText: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }

    internal val mangaRemoveCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val mangaFavoriteHeart: @Composable () -> Unit = {
        Icon(Icons.Filled.Favorite, "Remove from favorites", Modifier.size(24.dp), Color(0xFFFF1744))
    }
}
