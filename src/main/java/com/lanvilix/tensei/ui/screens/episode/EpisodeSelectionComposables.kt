/*
 * Holds fixed composable pieces for the episode-selection screens (list items, button text, labels
 * and icons) as lambdas on one singleton object, so callers can pass them by reference instead of
 * writing them inline. Each lambda is created once, when the object is initialized, and @JvmField
 * exposes it as a plain field. The receiver type decides where each lambda fits: LazyItemScope for
 * lazy-list item slots, RowScope for button content, and none for icon or label slots.
 */
package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Suppress("ktlint", "detekt", "KotlinUnusedSymbols", "UnusedPrivateMember")
object EpisodeSelectionComposables {
    /**
     * The LazyItemScope receiver lets this be passed straight as a lazy-list item's content; full
     * width plus 32 dp padding centers the spinner in a roomy row.
     */
    @JvmField
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            // The color is read from MaterialTheme when composed, so it follows whichever theme
            // encloses the list.
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * Adds 80 dp of blank space after the last real row, so the list can scroll that much further.
     */
    @JvmField
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(80.dp))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    @JvmField
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    @JvmField
    val episodeOneLabel: @Composable () -> Unit = {
        Text(text = "Ep 1")
    }

    /**
     * The tint is a fixed white, not taken from the theme, unlike watchedIcon below.
     */
    @JvmField
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }

    /**
     * Differs from largePlayIcon only in size, 20 dp against 32 dp.
     */
    @JvmField
    val rowPlayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play",
            modifier = Modifier.size(20.dp)
        )
    }

    @JvmField
    val largePlayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play",
            modifier = Modifier.size(32.dp)
        )
    }

    @JvmField
    val downloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = "Download",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }

    /**
     * Padding comes before size, so the 16 dp glyph takes up 24 dp in all (4 + 16 + 4).
     */
    @JvmField
    val watchedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Check,
            contentDescription = "Watched",
            modifier = Modifier.padding(4.dp).size(16.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * With no size or tint given, Icon falls back to its default size and the surrounding content
     * color.
     */
    @JvmField
    val enterFullscreenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Fullscreen,
            contentDescription = "Enter fullscreen"
        )
    }

    @JvmField
    val closePlayerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close player"
        )
    }

    /**
     * This has the same content as rowPlayIcon, but it is a separate instance.
     */
    @JvmField
    val playIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = "Play",
            modifier = Modifier.size(20.dp)
        )
    }
}
