package com.lanvilix.tensei.extensions

/**
 * Key function for LazyColumn items based on provided items and key function.
 *
 * @param items List of items to generate keys for.
 * @param key Function to extract key from each item.
 */
class LazyItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
