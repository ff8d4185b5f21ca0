/*
 * Binds a resume callback to one manga, giving a no-argument function that calls it with that
 * manga.
 */
package com.lanvilix.tensei.ui.screens.home

import com.lanvilix.tensei.data.models.MangaMedia

internal class ResumeMangaAction(
    private val onResumeClick: (MangaMedia) -> Unit,
    private val manga: MangaMedia
) : () -> Unit {
    override fun invoke() {
        onResumeClick(manga)
    }
}
