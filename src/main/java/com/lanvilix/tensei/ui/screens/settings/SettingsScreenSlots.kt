/*
 * Defines fixed composable lambdas for the settings screen's buttons, dialogs and refresh action,
 * holding their labels, titles and an icon. Callers pass them as slot content. Lambdas with a
 * RowScope receiver can only be used in slots that run inside a Row, such as button content.
 * Lambdas without a receiver can fill slots like dialog titles and icons. Each top-level val is
 * created once and reused, so every use gets the same lambda instance.
 */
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
 * The label color is fixed to white here, while every other label takes the color supplied by its
 * surrounding content.
 */
internal val logOutButtonText: @Composable RowScope.() -> Unit =
    { Text("Log Out", color = Color.White) }

/**
 * LocalContext is read inside the lambda because composition locals are only available during
 * composition, and ImageRequest.Builder needs a Context. Coil fetches the icon over the network
 * and crossfades it in at 20dp, and a 10dp spacer separates it from the label in the row.
 */
internal val aniListLoginButtonContent: @Composable RowScope.() -> Unit =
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
 * Uses the same 20dp icon, 10dp gap and crossfade as the other login content, so both login
 * buttons lay out alike.
 */
internal val myAnimeListLoginButtonContent: @Composable RowScope.() -> Unit =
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

/**
 * Titles take no receiver; the confirm and cancel labels below take RowScope, so they only fit
 * Row-based slots.
 */
internal val logoutDialogTitle: @Composable () -> Unit =
    { Text("Logout") }

internal val logoutConfirmText: @Composable RowScope.() -> Unit =
    { Text("Log Out") }

internal val logoutCancelText: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val defaultExtensionDialogTitle: @Composable () -> Unit =
    { Text("Default Extension") }

internal val defaultExtensionCancelText: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val defaultSubtitleDialogTitle: @Composable () -> Unit =
    { Text("Default Subtitle Language") }

internal val defaultSubtitleCancelText: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

/**
 * This is the only bold label in these slots.
 */
internal val preferredSubtitleDefaultText: @Composable RowScope.() -> Unit =
    { Text("Default", fontWeight = FontWeight.Bold) }

internal val preferredSubtitleDialogTitle: @Composable () -> Unit =
    { Text("Preferred Subtitle Language") }

internal val preferredSubtitleCancelText: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

/**
 * Shows the same text as defaultExtensionDialogTitle, but as a separate value, so changing one
 * leaves the other unchanged.
 */
internal val defaultMangaExtensionDialogTitle: @Composable () -> Unit =
    { Text("Default Extension") }

internal val defaultMangaExtensionCancelText: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val clearImageCacheText: @Composable RowScope.() -> Unit =
    { Text("Clear") }

internal val clearCacheCancelText: @Composable RowScope.() -> Unit =
    { Text("Cancel") }

internal val clearVideoCacheText: @Composable RowScope.() -> Unit =
    { Text("Clear") }

/**
 * The contentDescription gives the icon an accessibility label.
 */
internal val refreshIcon: @Composable () -> Unit =
    { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
