/*
 * Turns a per-item content-type function into an index-based lookup over a list.
 */
package com.lanvilix.tensei.ui.screens.manga

internal class LazyItemTypeOf<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
