package com.lanvilix.tensei.ui.screens.character

/**
 * Returns null for any item, so all items share one content type.
 */
internal object CharacterStaffItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
