package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, capture-free composable content used by the anime details screen.
object `ComposableSingletons$DetailedAnimeScreenKt` {
  /**
   * The tint is fixed white rather than taken from the theme, so this icon does not follow the
   * color scheme.
   */
  internal val `lambda$_996377299`: @Composable () -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Default.Share,
  			contentDescription = "Share",
  			modifier = Modifier.size(size = 24.dp),
  			tint = Color.White,
  		)
  	}

  /**
   * The Box fills whatever size its parent gives and centres the 20dp icon inside it.
   */
  internal val `lambda$949576307`: @Composable () -> Unit =
  	{
  		Box(
  			modifier = Modifier.fillMaxSize(),
  			contentAlignment = Alignment.Center,
  		) {
  			Icon(
  				imageVector = Icons.Outlined.BookmarkAdd,
  				contentDescription = null,
  				modifier = Modifier.size(size = 20.dp),
  				tint = MaterialTheme.colorScheme.primary,
  			)
  		}
  	}

  /**
   * This matches the "Add to List" content below except for its label. Change size or spacing in
   * both to keep the two states aligned.
   */
  internal val `lambda$_1951068377`: @Composable RowScope.() -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Outlined.BookmarkAdd,
  			contentDescription = null,
  			modifier = Modifier.size(size = 18.dp),
  		)
  		Spacer(modifier = Modifier.width(width = 8.dp))
  		Text(
  			text = "Change",
  			fontWeight = FontWeight.SemiBold,
  		)
  	}

  /**
   * Only an icon is shown here, so "Rate" is the sole accessible label.
   */
  internal val `lambda$1686334309`: @Composable RowScope.() -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Default.Star,
  			contentDescription = "Rate",
  			modifier = Modifier.size(size = 20.dp),
  		)
  	}

  internal val `lambda$939136062`: @Composable RowScope.() -> Unit =
  	{
  		Icon(
  			imageVector = Icons.Outlined.BookmarkAdd,
  			contentDescription = null,
  			modifier = Modifier.size(size = 18.dp),
  		)
  		Spacer(modifier = Modifier.width(width = 8.dp))
  		Text(
  			text = "Add to List",
  			fontWeight = FontWeight.SemiBold,
  		)
  	}

  /**
   * Four identical "View All" labels are kept as separate values, so a style change must be made
   * in each one.
   */
  internal val `lambda$_439310979`: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  internal val `lambda$378877975`: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  internal val `lambda$_694904133`: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  internal val `lambda$_822700710`: @Composable RowScope.() -> Unit =
  	{
  		Text(
  			text = "View All",
  			color = MaterialTheme.colorScheme.primary,
  			style = MaterialTheme.typography.labelMedium,
  		)
  	}

  /**
   * Used as a lazy list item. It adds 80dp of empty height wherever the item is placed.
   */
  internal val `lambda$376373724`: @Composable LazyItemScope.() -> Unit =
  	{
  		Spacer(modifier = Modifier.height(height = 80.dp))
  	}
}
