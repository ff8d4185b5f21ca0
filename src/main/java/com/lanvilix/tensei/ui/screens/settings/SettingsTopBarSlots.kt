/*
 * Holds the shared top-bar slot content for the settings screens: an empty actions slot and a back
 * arrow icon.
 */
package com.lanvilix.tensei.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val noTopBarActions: @Composable RowScope.() -> Unit =
    {  }

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the tint is read from the current
 * theme during composition.
 */
internal val backIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
