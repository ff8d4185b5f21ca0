/*
 * Renders the manga activity row at one index of items. The click callback takes a node, so it is
 * turned into a no-argument handler bound to that row's node, then passed to MangaActivityItem
 * with the title preference.
 */
package com.lanvilix.tensei.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvilix.tensei.data.models.MangaActivityNode

/**
 * Renders one manga activity entry; the scope parameter is not used.
 */
internal class MangaActivityEntryItem(
    private val items: List<MangaActivityNode>,
    private val preferEnglishTitles: Boolean,
    private val onMangaClick: (MangaActivityNode) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val node = items[index]
        // Remembered on both the callback and the node, so the row gets the same lambda instance
        // across recompositions until either changes.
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
