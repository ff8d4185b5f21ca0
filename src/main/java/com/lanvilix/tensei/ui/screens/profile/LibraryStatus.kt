package com.lanvilix.tensei.ui.screens.profile

/**
 * Negative counts and duplicate keys are not rejected.
 */
internal data class LibraryStatus(
    val key: String,
    val count: Int
)
