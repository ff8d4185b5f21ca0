package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * No tint is given, so the icon takes the surrounding content colour. The second argument is the
 * content description.
 */
private val backIcon: (@Composable () -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

/**
 * The RowScope receiver makes this valid only as Row-based content, such as a button's. The 8dp
 * spacer separates icon from label.
 */
private val settingsButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.Settings, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Go to Settings")
}

private val closeTextButtonContent: (@Composable RowScope.() -> Unit) = {
    Text("Close", color = Color.White.copy(alpha = 0.8f))
}

private val retryButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Retry")
}

/**
 * Same label as retryButtonContent, without the icon.
 */
private val retryTextButtonContent: (@Composable RowScope.() -> Unit) = {
    Text("Retry")
}

private val backIconInTopBar: (@Composable () -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = MaterialTheme.colorScheme.onBackground)
}

/**
 * The error colour marks both delete actions as destructive. The 16dp chapter icon is smaller than
 * this 20dp one.
 */
private val deleteAllIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.Delete, contentDescription = "Delete all", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
}

private val clearIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.Close, contentDescription = "Clear", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

private val deleteChapterIcon: (@Composable () -> Unit) = {
    Icon(Icons.Default.Delete, contentDescription = "Delete chapter", modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
}
