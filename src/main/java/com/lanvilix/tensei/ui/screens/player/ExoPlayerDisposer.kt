/*
 * Tears the player down when the effect leaves composition: stop, clear items, then release. A
 * null player is skipped.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposer(private val player: ExoPlayer?) : DisposableEffectResult {
    override fun dispose() {
        player?.stop()
        player?.clearMediaItems()
        player?.release()
    }
}
