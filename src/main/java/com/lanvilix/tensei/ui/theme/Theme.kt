/*
 * Picks the app's Material colour scheme from the stored theme setting and wraps screen content in
 * it. ThemeMode turns the stored number into a mode. AppTheme resolves that mode to light or dark,
 * then uses wallpaper-based colours on Android 12+ unless they are turned off, and otherwise the
 * two fixed schemes below. statusColors stands apart and is only a lookup table of list-status
 * accents.
 */
package com.lanvilix.tensei.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The theme setting as stored in SharedPreferences; unknown values follow the system.
 */
enum class ThemeMode(val value: Int) {
    SYSTEM(0), LIGHT(1), DARK(2);

    companion object {
        /**
         * Searches the entries one by one, so any number without a match, such as 5 or -1, falls
         * back to SYSTEM.
         */
        fun fromValue(value: Int): ThemeMode = entries.firstOrNull { it.value == value } ?: SYSTEM
    }
}

/**
 * Accent colours of the AniList list statuses.
 */
val statusColors: Map<String, Color> = mapOf(
    "CURRENT" to Color(0xFF3DB4F2),
    "PLANNING" to Color(0xFFF7B955),
    "COMPLETED" to Color(0xFF34D399),
    "PAUSED" to Color(0xFFA78BFA),
    "DROPPED" to Color(0xFFF87171),
    "REPEATING" to Color(0xFF2DD4BF),
)

private val TenseiDark = darkColorScheme(primary = Color(0xFFBB86FC), secondary = Color(0xFF03DAC5))
private val TenseiLight = lightColorScheme(primary = Color(0xFF6200EE), secondary = Color(0xFF018786))

/**
 * Material (dynamic, wallpaper-based) colours are used on Android 12+ unless disableMaterialColors is set;
 * otherwise the app's own scheme.
 */
@Composable
fun AppTheme(themeMode: ThemeMode, disableMaterialColors: Boolean, content: @Composable () -> Unit) {
    // SYSTEM reads the device's dark setting during composition; LIGHT and DARK ignore it.
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val context = LocalContext.current
    val colorScheme = when {
        // The dynamic scheme functions exist only from API 31 (S). Older devices, or a set
        // disableMaterialColors, fall through to the fixed schemes.
        !disableMaterialColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        // This branch is reached only when dynamic colours were not chosen.
        dark -> TenseiDark
        else -> TenseiLight
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
