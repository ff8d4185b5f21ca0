/*
 * Click handler for one tag that only passes the tag's name to onToggle; the caller decides what
 * toggling means.
 */
package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.MediaTag

internal class TagToggleClick(
    private val onToggle: (String) -> Unit,
    private val tag: MediaTag,
) : () -> Unit {
    override fun invoke() {
        onToggle(tag.name)
    }
}
