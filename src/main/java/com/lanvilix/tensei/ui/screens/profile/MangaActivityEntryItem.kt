package com.lanvilix.tensei.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvilix.tensei.data.models.MangaActivityNode

/**
 * Renders one list item, which must be a MangaActivityNode; the scope parameter is not used.
 */
internal class MangaActivityEntryItem(
    private val items: List<Any?>,
    private val preferEnglishTitles: Boolean,
    private val onMangaClick: (MangaActivityNode) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any other item type, or null, makes the cast throw.
        val node = items[index] as MangaActivityNode
        // Keyed on callback and node, so the click lambda survives recompositions.
        val handleClick = remember(onMangaClick, node) {
            { onMangaClick(node) }
        }
        MangaActivityItem(
            node = node,
            preferEnglishTitles = preferEnglishTitles,
            onMangaClick = handleClick
        )
    }
}
