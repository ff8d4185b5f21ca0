/*
 * Turns an index into contentType(items[index]), adapting an item-based content-type lambda to
 * index-based calls.
 */
package com.lanvilix.tensei.ui.screens.character

internal class StaffScreenContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? = contentType(items[index])
}
