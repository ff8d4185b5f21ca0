/*
 * Binds one manga to a click callback, giving a no-argument action that passes that manga.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.MangaMedia

internal class MangaClickAction(
    private val onMangaClick: (MangaMedia) -> Unit,
    private val manga: MangaMedia,
) : () -> Unit {
    override fun invoke() {
        onMangaClick(manga)
    }
}
