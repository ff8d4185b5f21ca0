/*
 * Renders one installed-extension entry of a lazy list, finding it by index in a shared list. The
 * card slides open and closed with the manga section's expanded flag. It receives a fixed app-info
 * action object rather than one built from a view model or context, so this item needs only the
 * list, the column and the flag.
 */
package com.lanvilix.tensei.extensions

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.viewmodel.InstalledExtension

// Item content for one installed manga extension; shown only while that section is expanded.
class MangaExtensionItem(private val items: List<Any>,private val thisColumn: ColumnScope,
  private val mangaExtensionsExpanded: MutableState<Boolean>) {
  @Composable
  operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    // The cast requires that the entry at this index be an InstalledExtension; any other type
    // throws ClassCastException.
    val extension = items[index] as InstalledExtension
    thisColumn.AnimatedVisibility(
      visible = mangaExtensionsExpanded.value,
      enter = expandVertically(),
      exit = shrinkVertically()
    ) { InstalledExtensionCard(extension, MangaExtensionAppInfoAction) }
  }
}
