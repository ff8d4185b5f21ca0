package com.lanvilix.tensei.ui.screens.character

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each lambda is one instance held by this object and reused wherever it is passed.
 */
object ComposableSingletonsCharacterStaffScreenKt {
  /**
   * White 24dp share icon; the next lambda draws the same icon.
   */
  val lambda450924519: @Composable () -> Unit =
      { Icon(
          imageVector = Icons.Default.Share,
          contentDescription = "Share",
          modifier = Modifier.size(24.dp),
          tint = Color.White
      ) }

  val lambda982427623: @Composable () -> Unit =
      { Icon(
          imageVector = Icons.Default.Share,
          contentDescription = "Share",
          modifier = Modifier.size(24.dp),
          tint = Color.White
      ) }

  /**
   * Fixed 80dp gap added as a lazy list item; the next lambda is identical.
   */
  val lambda1496669174: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(80.dp))
  }

  val lambda2069039684: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(80.dp))
  }
}
