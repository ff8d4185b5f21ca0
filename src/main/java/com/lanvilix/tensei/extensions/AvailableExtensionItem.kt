/*
 * Renders one entry of a lazy list as an extension card, finding the entry by index in a shared
 * list and animating it in and out with the section's expanded flag. The card's update badge is
 * read from the current UI state, so the badge changes whenever that state changes.
 */
package com.lanvilix.tensei.extensions

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Item content for one available extension; shown only while the extension section is expanded.
class AvailableExtensionItem(private val items: List<Any>,
  private val thisColumn: ColumnScope,
  private val extensionsExpanded: MutableState<Boolean>,
  private val viewModel: ExtensionsViewModel,
  private val context: Context,
  private val uiState: State<ExtensionsUiState>) {
  @Composable
  operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    // The cast requires that the entry at this index be an Extension; any other type throws
    // ClassCastException.
    val extension = items[index] as Extension
    thisColumn.AnimatedVisibility(
      visible = extensionsExpanded.value,
      enter = expandVertically(),
      exit = shrinkVertically()
    ) {
      // hasUpdate is true only when this package name is in the state's updatable set.
      ExtensionCard(
        extension = extension,
        onInstall =
        AvailableExtensionInstallAction(viewModel, context),
        onInstallApk =
        AvailableExtensionUpdateAction(viewModel, context),
        hasUpdate =
        extension.packageName in uiState.value.updatablePackageNames
      )
    }
  }
}
