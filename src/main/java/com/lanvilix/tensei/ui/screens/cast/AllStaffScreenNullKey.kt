package com.lanvilix.tensei.ui.screens.cast

// Default content type for the grid items: every item maps to null.
private val NullKey: (Any?) -> Any? = { null }
