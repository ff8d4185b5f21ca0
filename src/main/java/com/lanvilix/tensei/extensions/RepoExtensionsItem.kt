/*
 * Renders one repository entry of a lazy list, found by index in a shared list. While the
 * repository is loading or has an error, the entry shows a centred status line. Otherwise it lists
 * that repository's extensions as cards. The whole entry opens and closes with the repository
 * section's expanded flag. Each card's install and update actions are built from the view model
 * and the selected-repository state, and the card also receives that URL's value read during this
 * composition.
 */
package com.lanvilix.tensei.extensions

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Item content for one repository row; shown only while the repository section is expanded.
class RepoExtensionsItem(
  private val items: List<Any>,
  private val thisColumn: ColumnScope,
  private val reposExpanded: MutableState<Boolean>,
  private val viewModel: ExtensionsViewModel,
  private val selectedRepoUrl: MutableState<String>,
) {
  @Composable
  operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    // The cast requires a RepoState at this index; any other type throws ClassCastException.
    val repoState = items[index] as RepoState
    thisColumn.AnimatedVisibility(
      visible = reposExpanded.value,
      enter = expandVertically(),
      exit = shrinkVertically()
    ) {
      Column(modifier = Modifier.fillMaxWidth()) {
        // A loading or failed repository shows only a status line and none of its extensions. If
        // both are set, loading wins and the spinner appears.
        if (repoState.isLoading || repoState.error != null) {
          Box(
            modifier =
            Modifier
            .fillMaxWidth()
            .padding(12.dp),
            contentAlignment = Alignment.Center
          ) {
            Row(
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.Center
            ) {
              if (repoState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
              }
              // The text falls back from label to error to a fixed message. For example, loading
              // with no label and no error shows "Loading...". An error with a label shows the
              // label, not the error.
              Text(
                text = repoState.label ?: repoState.error ?: "Loading...",
                color = TenseiForegroundMuted,
                fontSize = 11.sp
              )
            }
          }
        } else {
          repoState.extensions.forEach { extension ->
            key(extension.packageName) {
              ExtensionCard(
                extension,
                RepoExtensionInstallAction(viewModel, selectedRepoUrl),
                RepoExtensionUpdateAction(viewModel, selectedRepoUrl),
                true,
                selectedRepoUrl.value
              )
              Spacer(modifier = Modifier.height(4.dp))
            }
          }
        }
      }
    }
  }
}
