package com.lanvilix.tensei.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * White is fixed rather than taken from the theme, so it stays the same in light and dark schemes.
 */
internal val logOutButtonTextLambda: @Composable RowScope.() -> Unit =
    { Text("Log Out", color = Color.White) }

/**
 * The favicon is loaded over the network, so it may appear late or not at all. The text label
 * still names the button, and crossfade fades the icon in rather than popping it.
 */
internal val aniListLoginLambda: @Composable RowScope.() -> Unit =
    {
        val context = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data("https://anilist.co/img/icons/favicon-32x32.png")
                .crossfade(true)
                .build(),
            contentDescription = "AniList",
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text("Login with AniList")
    }

/**
 * The 20 dp icon and 10 dp gap match the AniList row, so the two login rows line up.
 */
internal val myAnimeListLoginLambda: @Composable RowScope.() -> Unit =
    {
        val context = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data("https://cdn.myanimelist.net/images/favicon.ico")
                .crossfade(true)
                .build(),
            contentDescription = "MyAnimeList",
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text("Login with MyAnimeList")
    }

internal val logoutTextLambda: @Composable () -> Unit =
    { Text("Logout") }

internal val logOutTextLambda: @Composable RowScope.() -> Unit =
    { Text("Log Out") }

/**
 * The RowScope receiver lets these fit the content slot of Material 3 buttons. Each identical
 * "Cancel" or "Clear" val is still a separate instance.
 */
internal val cancelTextLambda: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val defaultExtensionLambda: @Composable () -> Unit =
    { Text("Default Extension") }

internal val cancelButtonLambda1: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val defaultSubtitleLanguageLambda: @Composable () -> Unit =
    { Text("Default Subtitle Language") }

internal val cancelButtonLambda2: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val defaultBoldTextLambda: @Composable RowScope.() -> Unit =
    { Text("Default", fontWeight = FontWeight.Bold) }

internal val preferredSubtitleLanguageLambda: @Composable () -> Unit =
    { Text("Preferred Subtitle Language") }

internal val cancelButtonLambda3: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val defaultExtensionLambda2: @Composable () -> Unit =
    { Text("Default Extension") }

internal val cancelButtonLambda4: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val clearButtonLambda1: @Composable RowScope.() -> Unit =
    { Text("Clear") }

internal val cancelButtonLambda5: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val clearButtonLambda2: @Composable RowScope.() -> Unit =
    { Text("Clear") }

/**
 * The contentDescription is the only label screen readers get for this icon.
 */
internal val refreshIconLambda: @Composable () -> Unit =
    { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
