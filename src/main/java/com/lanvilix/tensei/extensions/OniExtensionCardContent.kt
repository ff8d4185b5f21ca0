package com.lanvilix.tensei.extensions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.lanvilix.tensei.viewmodel.InstalledExtension

/**
 * Content composable for a Oni-based extension card in a LazyColumn.
 */
class OniExtensionCardContent(
    private val ext: InstalledExtension
) {
    /**
     * The scope and index are ignored, so every call renders the same card for the captured
     * extension.
     */
    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope, p2: Int) {
        OniExtensionCard(ext = ext)
    }
}
