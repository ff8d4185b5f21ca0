/*
 * Turns a per-item key function into an index-based key lookup over a list.
 */
package com.lanvilix.tensei.ui.screens.manga

internal class LazyItemKeyOf<T>(
    private val items: List<T>,
    private val key: (T) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
