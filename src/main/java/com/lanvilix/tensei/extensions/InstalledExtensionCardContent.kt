/*
 * Holds one installed extension together with the view model, context and shared UI state, and
 * renders its card when invoked, sending update clicks to the view model and settings clicks to
 * the app settings screen.
 */
package com.lanvilix.tensei.extensions

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Content composable for an installed extension card in a LazyColumn.
 */
class InstalledExtensionCardContent(
    private val ext: Extension,
    private val viewModel: ExtensionsViewModel,
    private val context: Context,
    private val uiState: State<ExtensionsUiState>
) {
    @Composable
    operator fun invoke(p1: AnimatedVisibilityScope, p2: Int) {
        // The card shows as updating only while this package name is in the state's updatable set,
        // which is read fresh on every composition.
        val updating = uiState.value.updatablePackageNames.contains(ext.packageName)
        InstalledExtensionCard(
            ext = ext,
            isUpdating = updating,
            onUpdateClick = { viewModel.updateExtension(ext.packageName) },
            onSettingsClick = { openAppSettings(context, ext.packageName) }
        )
    }
}
