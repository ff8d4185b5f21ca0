/*
 * Binds an info callback to one manga, giving a no-argument function that passes that manga when
 * invoked.
 */
package com.lanvilix.tensei.ui.screens.home

import com.lanvilix.tensei.data.models.MangaMedia

internal class MangaInfoAction(
    private val onMangaInfoClick: (MangaMedia) -> Unit,
    private val manga: MangaMedia
) : () -> Unit {
    override fun invoke() {
        onMangaInfoClick(manga)
    }
}
