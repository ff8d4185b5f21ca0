/*
 * Forwards each emitted pager page index to onPageChanged, together with the chapter's image count
 * as the total.
 */
package com.lanvilix.tensei.ui.screens.manga

import kotlinx.coroutines.flow.FlowCollector

internal class PagedPageChangeCollector(
    private val onPageChanged: (current: Int, total: Int) -> Unit,
    private val chapterImages: List<String>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onPageChanged(value, chapterImages.size)
    }
}
