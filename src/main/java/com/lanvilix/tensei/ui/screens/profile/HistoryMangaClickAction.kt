/*
 * Binds a manga activity node to a click callback; a no-argument call passes that node to it.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.data.models.MangaActivityNode

internal class HistoryMangaClickAction(
    private val onMangaClick: (MangaActivityNode) -> Unit,
    private val node: MangaActivityNode,
) : () -> Unit {
    override fun invoke() {
        onMangaClick(node)
    }
}
