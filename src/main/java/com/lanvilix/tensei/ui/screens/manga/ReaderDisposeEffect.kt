/*
 * Runs when the reader leaves composition: it releases the rotation lock and fullscreen, clears
 * cached chapter images, flushes manga sync unless the reader was opened offline, then refreshes
 * tracking.
 */
package com.lanvilix.tensei.ui.screens.manga

import android.app.Activity
import android.util.Log
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.viewmodel.clearMangaChapterImagesCache
import com.lanvilix.tensei.viewmodel.flushMangaSync
import com.lanvilix.tensei.viewmodel.refreshMangaTracking

internal class ReaderDisposeEffect(
    private val manga: MangaMedia,
    private val activity: Activity,
    private val view: View,
    private val viewModel: MainViewModel,
    private val offlineOpen: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        // Fires when the reader screen leaves composition (navigation close or crash recovery).
        Log.d("MangaReader", "READER DISPOSED / LEAVING COMPOSITION manga.id=${manga.id} " +
                "— screen is being removed " +
                "(navigation close OR crash recovery)")
        // These two calls turn the reader's display settings back off: rotation is unlocked and
        // fullscreen is disabled.
        applyReaderRotationLock(activity, lock = false)
        applyReaderFullscreen(view, enabled = false)
        viewModel.clearMangaChapterImagesCache()
        // Sync is flushed only for readers not opened offline, while the tracking refresh below
        // runs in both cases.
        if (!offlineOpen) {
            viewModel.flushMangaSync()
        }
        viewModel.refreshMangaTracking()
    }
}
