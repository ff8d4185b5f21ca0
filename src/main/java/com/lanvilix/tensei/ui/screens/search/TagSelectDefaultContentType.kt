package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.MediaTag

// Default content type for list items: none.
internal object TagSelectDefaultContentType : (MediaTag) -> Any? {
    /**
     * Every tag gets the same null type, so all rows share one reuse pool.
     */
    override fun invoke(item: MediaTag): Any? = null
}
