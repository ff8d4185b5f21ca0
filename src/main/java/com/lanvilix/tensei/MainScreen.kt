package com.lanvilix.tensei

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The app's main screen: the current tab above the bottom navigation. Each tab's screen takes its place here as it
 * joins the app; until then a tab shows its name.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    isOled: Boolean,
    showStatusColors: Boolean,
    showAnimeCardButtons: Boolean,
    showMangaCardButtons: Boolean,
    showMangaStatusColors: Boolean,
    preventScheduleSync: Boolean,
    preferEnglishTitles: Boolean,
    isLoggedIn: Boolean,
) {
    val navState = remember { mutableStateOf(MainNavTab.HOME) }
    val userName by viewModel.userName.collectAsState()
    Scaffold(
        containerColor = if (isOled) Color.Black else MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar {
                MainNavTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = navState.value == tab,
                        onClick = { navState.value = tab },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
            when (navState.value) {
                MainNavTab.PROFILE -> Text(userName ?: "Not signed in")
                else -> Text(navState.value.label)
            }
        }
    }
}

private val MainNavTab.icon
    get() = when (this) {
        MainNavTab.HOME -> Icons.Filled.Home
        MainNavTab.EXPLORE -> Icons.Filled.Explore
        MainNavTab.SCHEDULE -> Icons.Filled.CalendarMonth
        MainNavTab.DOWNLOADS -> Icons.Filled.Download
        MainNavTab.PROFILE -> Icons.Filled.Person
        MainNavTab.SETTINGS -> Icons.Filled.Settings
    }
