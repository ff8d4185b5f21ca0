/*
 * Drives the Settings tab with two pieces of local string state: page picks the main list or a
 * sub-page, and dialog picks which dialog is open on the main list, with an empty string meaning
 * none. Each control reads its current value from a view model flow or a parameter and writes back
 * through the view model's setters and put*Setting calls, so the screen updates when those flows
 * emit. Sub-pages return by resetting page, either from their top bar or through the system back
 * press.
 */
package com.lanvilix.tensei.ui.screens.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.imageLoader
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.extensions.ExtensionsScreen
import com.lanvilix.tensei.ui.screens.manga.ReaderMode
import com.lanvilix.tensei.ui.theme.ThemeMode
import com.lanvilix.tensei.viewmodel.clearVideoCache
import com.lanvilix.tensei.viewmodel.installedAnimeExtensions
import com.lanvilix.tensei.viewmodel.installedMangaExtensions

/**
 * Both subtitle dialogs store the display name itself as the value.
 */
private val SUBTITLE_LANGUAGES = listOf("English", "Spanish", "Portuguese", "French", "German", "Italian", "Arabic", "Russian")

/**
 * The Settings tab: the account, display, playback and storage settings, and the "stream", "reader" and
 * "extensions" pages ([initialTab] opens one of them). Each change is kept in the view model's preferences and
 * applies at once.
 */
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    isOled: Boolean,
    disableMaterialColors: Boolean,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    readerMode: String,
    initialTab: String,
) {
    // Keyed on initialTab, so a newly requested tab replaces whatever page was open.
    var page by remember(initialTab) { mutableStateOf(initialTab) }
    // Enabled only on a sub-page; on the main list the back press is left to other handlers.
    BackHandler(page.isNotEmpty()) { page = "" }
    val close = { page = "" }
    // Any unknown page value, including the empty string, shows the main list.
    when (page) {
        "stream" -> SubPage("Stream Settings", close) { StreamSettings(viewModel) }
        "extensions" -> ExtensionsScreen(close)
        "reader" -> SubPage("Reader Settings", close) {
            SettingsSectionTitle("Reading mode")
            // A mode's switch is on when its name matches readerMode. The lambda ignores the
            // switch's new value, so tapping always selects that mode and the list behaves as a
            // single choice.
            ReaderMode.entries.forEach { mode ->
                SettingsSwitch(mode.label(), readerMode == mode.name) { viewModel.setReaderMode(mode.name) }
            }
        }
        else -> MainSettings(viewModel, isOled, disableMaterialColors, showStatusColors, preferEnglishTitles) { page = it }
    }
}

/**
 * Only the content below the top bar scrolls; the bar stays in place.
 */
@Composable
private fun SubPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        SettingsTopBar(title, onBack)
        Column(Modifier.verticalScroll(rememberScrollState())) { content() }
    }
}

/**
 * An exhaustive when over the enum, so a new ReaderMode entry fails to compile until it gets a
 * label.
 */
private fun ReaderMode.label() = when (this) {
    ReaderMode.VERTICAL_SCROLL -> "Vertical scroll"
    ReaderMode.LEFT_TO_RIGHT -> "Left to right"
    ReaderMode.RIGHT_TO_LEFT -> "Right to left"
}

@Composable
private fun MainSettings(
    viewModel: MainViewModel,
    isOled: Boolean,
    disableMaterialColors: Boolean,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    openPage: (String) -> Unit,
) {
    val context = LocalContext.current
    val loginProvider by viewModel.loginProvider.collectAsState()
    val userName by viewModel.userName.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val defaultExtension by viewModel.defaultExtensionPackage.collectAsState()
    val defaultMangaExtension by viewModel.defaultMangaExtensionPackage.collectAsState()
    val defaultSubtitle by viewModel.defaultSubtitleLang.collectAsState()
    val preferredSubtitle by viewModel.preferredSubtitleLang.collectAsState()
    // dismiss resets this to empty, which closes every dialog.
    var dialog by remember { mutableStateOf("") }
    val dismiss = { dialog = "" }
    // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that may not be an
    // activity.
    val openInBrowser = { url: String ->
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SettingsSectionTitle("Account")
        // When signed out, both sign-in buttons open the view model's authorize URL in the
        // browser.
        if (loginProvider == LoginProvider.NONE) {
            OutlinedButton({ openInBrowser(viewModel.aniListAuthorizeUrl()) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = aniListLoginButtonContent)
            OutlinedButton({ openInBrowser(viewModel.malAuthorizeUrl()) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = myAnimeListLoginButtonContent)
        } else {
            // Any provider other than MAL is labelled AniList, and a null user name shows as
            // "...".
            val site = if (loginProvider == LoginProvider.MAL) "MyAnimeList" else "AniList"
            Text("Signed in to $site as ${userName ?: "..."}", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            // Sign-out only opens a confirmation dialog; the button uses a fixed container colour
            // instead of the theme's.
            Button(
                { dialog = "logout" },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                content = logOutButtonText,
            )
        }

        SettingsSectionTitle("Display")
        Row(Modifier.padding(horizontal = 16.dp)) {
            // A chip is selected when themeMode equals the entry's value. The label is the enum
            // name lowercased with its first letter raised, so a name like DARK shows as Dark.
            ThemeMode.entries.forEach { mode ->
                FilterChip(themeMode == mode.value, { viewModel.setThemeMode(mode.value) }, { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) },
                    Modifier.padding(end = 8.dp))
            }
        }
        // These switches take their state from parameters, while the BooleanSetting rows read view
        // model flows directly; all of them write through putBooleanSetting.
        SettingsSwitch("OLED black", isOled) { viewModel.putBooleanSetting("is_oled", it) }
        // The stored value is the negation of what the switch shows: turning the switch on writes
        // disable_material_colors = false.
        SettingsSwitch("Material You colours", !disableMaterialColors) { viewModel.putBooleanSetting("disable_material_colors", !it) }
        SettingsSwitch("Anime status colours", showStatusColors) { viewModel.putBooleanSetting("show_status_colors", it) }
        BooleanSetting(viewModel, "Manga status colours", "show_manga_status_colors", viewModel.showMangaStatusColors.collectAsState().value)
        BooleanSetting(viewModel, "Anime card buttons", "show_anime_card_buttons", viewModel.showAnimeCardButtons.collectAsState().value)
        BooleanSetting(viewModel, "Manga card buttons", "show_manga_card_buttons", viewModel.showMangaCardButtons.collectAsState().value)
        SettingsSwitch("English titles", preferEnglishTitles) { viewModel.putBooleanSetting("prefer_english_titles", it) }
        BooleanSetting(viewModel, "Prevent schedule sync", "prevent_schedule_sync", viewModel.preventScheduleSync.collectAsState().value)
        BooleanSetting(viewModel, "Max performance", "max_performance", viewModel.maxPerformance.collectAsState().value)

        SettingsSectionTitle("Playback")
        // An empty package name means no default and shows as None, matching the empty-value None
        // option in the chooser.
        SettingsItem("Default Extension", defaultExtension.ifEmpty { "None" }) { dialog = "extension" }
        SettingsItem("Default Manga Extension", defaultMangaExtension.ifEmpty { "None" }) { dialog = "mangaExtension" }
        SettingsItem("Default Subtitle Language", defaultSubtitle) { dialog = "subtitle" }
        // Empty means no preference and shows as Default; the dialog's default option writes the
        // empty string.
        SettingsItem("Preferred Subtitle Language", preferredSubtitle.ifEmpty { "Default" }) { dialog = "preferredSubtitle" }
        SettingsItem("Extensions", null) { openPage("extensions") }
        SettingsItem("Stream Settings", null) { openPage("stream") }
        SettingsItem("Reader Settings", null) { openPage("reader") }

        SettingsSectionTitle("Storage")
        SettingsItem("Clear image cache", null) { dialog = "imageCache" }
        SettingsItem("Clear video cache", null) { dialog = "videoCache" }
    }

    // Each chooser closes itself before saving, because ChoiceDialog calls onDismiss before
    // onPick.
    when (dialog) {
        "logout" -> AlertDialog(
            onDismissRequest = dismiss,
            title = logoutDialogTitle,
            text = { Text("Sign out of this account? The lists on this device stay.") },
            confirmButton = { TextButton({ dismiss(); viewModel.logout() }, content = logoutConfirmText) },
            dismissButton = { TextButton(dismiss, content = logoutCancelText) },
        )
        "extension" -> {
            // scan only keys the remember below; the dialog's refresh button increments it so the
            // installed list is queried again.
            var scan by remember { mutableStateOf(0) }
            val installed = remember(scan) {
                // Each entry pairs the package name, which is stored, with the app label from the
                // package manager, which is shown.
                installedAnimeExtensions(context).map { it.packageName to context.packageManager.getApplicationLabel(it.applicationInfo!!).toString() }
            }
            // The None option carries the empty value, so picking it clears the default.
            ChoiceDialog(defaultExtensionDialogTitle, listOf("" to "None") + installed, defaultExtension, defaultExtensionCancelText, dismiss,
                refresh = { scan++ }) { viewModel.putStringSetting(MainViewModel.DEFAULT_EXTENSION_KEY, it) }
        }
        "subtitle" -> ChoiceDialog(defaultSubtitleDialogTitle, SUBTITLE_LANGUAGES.map { it to it }, defaultSubtitle, defaultSubtitleCancelText, dismiss) {
            viewModel.putStringSetting("default_subtitle_lang", it)
        }
        "preferredSubtitle" -> ChoiceDialog(preferredSubtitleDialogTitle, SUBTITLE_LANGUAGES.map { it to it }, preferredSubtitle, preferredSubtitleCancelText, dismiss,
            defaultOption = { TextButton({ dismiss(); viewModel.putStringSetting(MainViewModel.PREFERRED_SUBTITLE_KEY, "") }, content = preferredSubtitleDefaultText) },
        ) { viewModel.putStringSetting(MainViewModel.PREFERRED_SUBTITLE_KEY, it) }
        "mangaExtension" -> {
            // Without a key, the list is scanned once each time this dialog enters composition,
            // and this chooser has no refresh button.
            val installed = remember { installedMangaExtensions(context).map { it.packageName to it.name } }
            ChoiceDialog(defaultMangaExtensionDialogTitle, listOf("" to "None") + installed, defaultMangaExtension, defaultMangaExtensionCancelText, dismiss) {
                viewModel.putStringSetting(MainViewModel.DEFAULT_MANGA_EXTENSION_KEY, it)
            }
        }
        "imageCache" -> AlertDialog(
            onDismissRequest = dismiss,
            text = { Text("Clear the cached images?") },
            confirmButton = {
                TextButton({
                    // The dialog closes first, then both Coil caches are cleared; either cache may
                    // be absent, hence the ?. calls.
                    dismiss()
                    context.imageLoader.memoryCache?.clear()
                    context.imageLoader.diskCache?.clear()
                }, content = clearImageCacheText)
            },
            dismissButton = { TextButton(dismiss, content = clearCacheCancelText) },
        )
        "videoCache" -> AlertDialog(
            onDismissRequest = dismiss,
            text = { Text("Clear the cached video?") },
            confirmButton = { TextButton({ dismiss(); viewModel.clearVideoCache() }, content = clearVideoCacheText) },
            dismissButton = { TextButton(dismiss, content = clearCacheCancelText) },
        )
    }
}

/**
 * Binds a switch row straight to a boolean preference key.
 */
@Composable
private fun BooleanSetting(viewModel: MainViewModel, title: String, key: String, checked: Boolean) =
    SettingsSwitch(title, checked) { viewModel.putBooleanSetting(key, it) }

/** A list of options (value to label) to pick one from; picking closes it. */
@Composable
private fun ChoiceDialog(
    title: @Composable () -> Unit,
    options: List<Pair<String, String>>,
    selected: String,
    cancel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit,
    onDismiss: () -> Unit,
    refresh: (() -> Unit)? = null,
    defaultOption: (@Composable () -> Unit)? = null,
    onPick: (String) -> Unit,
) {
    // Options render as switch rows, and a row is on when its value equals selected; tapping any
    // row closes the dialog and then reports that row's value. The confirm slot holds the cancel
    // button, and the dismiss slot shows a refresh icon only when refresh is given.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // An optional extra row, such as the preferred-subtitle reset, comes before the
                // options.
                defaultOption?.invoke()
                options.forEach { (value, label) ->
                    SettingsSwitch(label, value == selected) { onDismiss(); onPick(value) }
                }
            }
        },
        confirmButton = { TextButton(onDismiss, content = cancel) },
        dismissButton = refresh?.let { { IconButton(it, content = refreshIcon) } },
    )
}

/** The "stream" page: how episodes are found and played. */
@Composable
private fun StreamSettings(viewModel: MainViewModel) {
    val streamMethod by viewModel.streamMethod.collectAsState()
    val category by viewModel.preferredCategory.collectAsState()
    val tracking by viewModel.trackingPercentage.collectAsState()
    SettingsSectionTitle("Stream method")
    // Each option writes its own value under stream_method, and the stored value shows as on.
    listOf("extension" to "Extension", "magnet" to "Torrent (magnet)").forEach { (value, label) ->
        SettingsSwitch(label, streamMethod == value) { viewModel.putStringSetting("stream_method", value) }
    }
    SettingsSectionTitle("Preferred category")
    listOf("sub" to "Sub", "dub" to "Dub").forEach { (value, label) ->
        SettingsSwitch(label, category == value) { viewModel.putStringSetting("preferred_category", value) }
    }
    SettingsSectionTitle("Mark watched at $tracking%")
    // Nine steps between 50 and 100 give eleven stops five points apart: 50, 55, and so on up to
    // 100. The snapped float is truncated with toInt before it is stored.
    Slider(tracking.toFloat(), { viewModel.setTrackingPercentage(it.toInt()) }, Modifier.padding(horizontal = 16.dp), valueRange = 50f..100f, steps = 9)
    SettingsSectionTitle("Player")
    // The player switches write under key constants from MainViewModel rather than literal
    // strings.
    BooleanSetting(viewModel, "Auto-play next episode", MainViewModel.AUTO_PLAY_NEXT_KEY, viewModel.autoPlayNextEpisode.collectAsState().value)
    BooleanSetting(viewModel, "Swipe for volume", MainViewModel.SWIPE_VOLUME_KEY, viewModel.swipeVolume.collectAsState().value)
    BooleanSetting(viewModel, "Swipe for brightness", MainViewModel.SWIPE_BRIGHTNESS_KEY, viewModel.swipeBrightness.collectAsState().value)
    BooleanSetting(viewModel, "Swap swipe sides", MainViewModel.SWIPE_SWAP_KEY, viewModel.swipeSwap.collectAsState().value)
}
