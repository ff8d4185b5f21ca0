package com.lanvilix.tensei.ui.screens.character

/**
 * Returns null for every item, so all items share one content type.
 */
internal object StaffItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
