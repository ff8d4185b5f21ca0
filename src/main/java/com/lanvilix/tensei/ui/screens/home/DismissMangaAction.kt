/*
 * Binds a dismiss callback to one manga, giving a no-argument function that calls it with that
 * manga.
 */
package com.lanvilix.tensei.ui.screens.home

import com.lanvilix.tensei.data.models.MangaMedia

internal class DismissMangaAction(
    private val onDismissClick: (MangaMedia) -> Unit,
    private val manga: MangaMedia
) : () -> Unit {
    override fun invoke() {
        onDismissClick(manga)
    }
}
