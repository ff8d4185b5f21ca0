/*
 * Renders the magnet entry at a given list index as a card that expands or collapses with one
 * shared flag, so the whole magnet group can be shown or hidden while the list items themselves
 * stay in place.
 */
package com.lanvilix.tensei.extensions

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Content composable for a magnet extension card in a LazyColumn.
 */
class MagnetExtensionItem(
    private val items: List<*>,
    private val thisColumn: ColumnScope,
    private val magnetExtensionsExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // Each entry must be a name and authority pair; an element of any other type throws
        // ClassCastException here.
        val (name, authority) = items[p2] as Pair<String, String>
        // The animation runs in the enclosing column's scope, expanding when the flag turns true
        // and shrinking when it turns false.
        thisColumn.AnimatedVisibility(
            visible = magnetExtensionsExpanded.value,
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            MagnetExtensionCard(name = name, authority = authority)
        }
    }
}
