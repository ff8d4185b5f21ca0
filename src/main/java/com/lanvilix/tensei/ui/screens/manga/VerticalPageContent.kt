package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Each item is a page's image URL. Page labels count from 1, and aspect
 * ratio 0.7 makes a 700 px wide page 1000 px tall.
 */
class VerticalPageContent(
    private val items: List<String>,
    private val onToggleControls: () -> Unit
) {
    // One full-width page per item; tapping the page toggles the reader controls.
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val imageUrl = items[index]
        MihonZoomableImage(
            imageUrl = imageUrl,
            contentDescription = "Page ${index + 1}",
            modifier = Modifier.fillMaxWidth().aspectRatio(0.7f),
            gesturesEnabled = true,
            onSingleTap = remember(onToggleControls) { ToggleControlsTap(onToggleControls) },
        )
    }
}
