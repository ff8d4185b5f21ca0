/*
 * Binds one manga to a read callback as a no-argument function that passes that manga when called.
 */
package com.lanvilix.tensei.ui.screens.explore

import com.lanvilix.tensei.data.models.MangaExploreMedia

internal class MangaReadClick(
    private val onReadClick: (MangaExploreMedia) -> Unit,
    private val manga: MangaExploreMedia
) : () -> Unit {
    override fun invoke() {
        onReadClick(manga)
    }
}
