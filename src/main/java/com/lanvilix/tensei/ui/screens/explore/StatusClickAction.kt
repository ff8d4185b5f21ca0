/*
 * Binds one manga to a status callback, so invoking this calls onStatusClick with that manga.
 */
package com.lanvilix.tensei.ui.screens.explore

import com.lanvilix.tensei.data.models.MangaExploreMedia

class StatusClickAction(
    private val onStatusClick: (MangaExploreMedia) -> Unit,
    private val manga: MangaExploreMedia
) : () -> Unit {
    override fun invoke() {
        onStatusClick(manga)
    }
}
