/*
 * Binds one manga to the continue-reading callback, so a no-argument trigger reports exactly that
 * manga.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.MangaMedia

internal class MangaContinueReadingAction(
    private val onMangaContinueReadingClick: (MangaMedia) -> Unit,
    private val manga: MangaMedia,
) : () -> Unit {
    override fun invoke() {
        onMangaContinueReadingClick(manga)
    }
}
