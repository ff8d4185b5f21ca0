package com.lanvilix.tensei.ui.screens.profile

/**
 * Private to this file. Negative counts and duplicate keys are not rejected.
 */
private data class LibraryStatus(
    val key: String,
    val count: Int
)
