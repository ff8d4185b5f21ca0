package com.lanvilix.tensei.extensions

/**
 * Default key function that returns null (for LazyColumn items that don't need keys).
 */
val DefaultItemKey: (Any?) -> Any? = { null }
