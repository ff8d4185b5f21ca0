/*
 * Binds one manga to onMangaClick so it can be passed on as a no-argument handler.
 */
package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.MangaExploreMedia

class MangaClickAction(
    private val onMangaClick: (MangaExploreMedia) -> Unit,
    private val manga: MangaExploreMedia,
) : () -> Unit {
    override fun invoke() {
        onMangaClick(manga)
    }
}
