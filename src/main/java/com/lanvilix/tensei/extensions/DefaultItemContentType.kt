package com.lanvilix.tensei.extensions

/**
 * Default content type function that returns null (for LazyColumn items without specific types).
 */
val DefaultItemContentType: (Any?) -> Any? = { null }
