/*
 * Keeps fixed labels for the subtitle settings dialog as composable lambda fields, each drawing
 * one Text, so dialog code can pass these shared instances straight into content slots.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Suppress("FunctionName")
object SubtitleSettingsDialogComposables {
    @JvmField
    internal val profileNameLabel: @Composable () -> Unit = {
        Text("Profile name", color = Color.White.copy(alpha = 0.5f))
    }

    /**
     * The RowScope receiver lets this and the rename label fill a button's row-scoped content
     * slot.
     */
    @JvmField
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Color.White.copy(alpha = 0.6f))
    }

    @JvmField
    internal val renameButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Rename", fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    internal val hexLabel: @Composable () -> Unit = {
        Text("Hex", color = Color.White.copy(alpha = 0.5f))
    }

    /**
     * Alpha 0.2 makes this the faintest label, dimmer than the 0.5 hex label.
     */
    @JvmField
    internal val rrggbbLabel: @Composable () -> Unit = {
        Text("RRGGBB", color = Color.White.copy(alpha = 0.2f))
    }
}
