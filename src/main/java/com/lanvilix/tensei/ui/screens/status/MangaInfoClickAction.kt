/*
 * Binds one manga to an info-click callback, producing a no-argument action that forwards that
 * manga.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.MangaMedia

internal class MangaInfoClickAction(
    private val onMangaInfoClick: (MangaMedia) -> Unit,
    private val manga: MangaMedia,
) : () -> Unit {
    override fun invoke() {
        onMangaInfoClick(manga)
    }
}
