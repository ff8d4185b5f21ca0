package com.lanvilix.tensei.ui.screens.search

// Default per-item lookup for grid items: always yields no value.
object SearchGridDefaultContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so any item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
