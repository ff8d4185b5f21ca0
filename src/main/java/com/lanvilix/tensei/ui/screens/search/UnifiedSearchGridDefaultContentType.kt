package com.lanvilix.tensei.ui.screens.search

// Default content type for grid items: none.
internal object UnifiedSearchGridDefaultContentType : (UnifiedSearchItem) -> Any? {
    /**
     * Every item gets the same null type, so all cells share one reuse pool.
     */
    override fun invoke(item: UnifiedSearchItem): Any? = null
}
