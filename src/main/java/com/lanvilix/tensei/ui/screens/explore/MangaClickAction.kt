/*
 * Binds one manga to a click callback, so invoking this calls onMangaClick with that manga.
 */
package com.lanvilix.tensei.ui.screens.explore

import com.lanvilix.tensei.data.models.MangaExploreMedia

class MangaClickAction(
    private val onMangaClick: (MangaExploreMedia) -> Unit,
    private val manga: MangaExploreMedia
) : () -> Unit {
    override fun invoke() {
        onMangaClick(manga)
    }
}
