/*
 * Maps a list index to the content type of the item there.
 */
package com.lanvilix.tensei.extensions

class MangaExtensionItemContentType(private val contentType: (Any?) -> Any?,private val items: List<Any?>):Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
