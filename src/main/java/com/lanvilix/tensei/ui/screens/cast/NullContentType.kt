package com.lanvilix.tensei.ui.screens.cast

// Default content type for the grid items: every item maps to null.
internal val NullContentType: (Any?) -> Any? = { null }
