/*
 * Renders one repository card, where a click records that repository's URL as the selected one in
 * shared state and a remove action asks the view model to drop it.
 */
package com.lanvilix.tensei.extensions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Content composable for a repository card in a LazyColumn.
 */
class RepoCardContent(
    private val repoState: RepoState,
    private val viewModel: ExtensionsViewModel,
    private val selectedRepoUrl: MutableState<String?>
) {
    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope, p2: Int) {
        // Both callbacks use repoState.url, so selection and removal always target the same
        // repository.
        RepoCard(
            repoState = repoState,
            onClick = { selectedRepoUrl.value = repoState.url },
            onRemove = { viewModel.removeRepo(repoState.url) }
        )
    }
}
