package com.lanvilix.tensei.ui.components

class HomeAnimeHorizontalListKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Items may be null; key receives them unchanged and must return non-null.
        val item = items[index]
        return key(index, item)
    }
}
