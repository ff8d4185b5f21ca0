/*
 * Renders the continue-reading card for the manga at a list index, giving it resume and dismiss
 * actions bound to that manga.
 */
package com.lanvilix.tensei.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvilix.tensei.data.models.MangaMedia

class MangaContinueReadingItem(
    private val items: List<MangaMedia>,
    private val isOled: Boolean,
    private val onResumeClick: (MangaMedia) -> Unit,
    private val onDismissClick: (MangaMedia) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws, so callers must pass an index below items.size.
        val manga = items[index]
        MangaContinueReadingCard(
            manga = manga,
            isOled = isOled,
            onResumeClick = remember(onResumeClick, manga) { ResumeMangaAction(onResumeClick, manga) },
            onDismissClick = remember(onDismissClick, manga) { DismissMangaAction(onDismissClick, manga) }
        )
    }
}
