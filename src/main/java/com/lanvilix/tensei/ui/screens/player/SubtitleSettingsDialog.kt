/*
 * Holds a profile's subtitle style, draws it on a media3 `SubtitleView`, and offers a dialog to
 * edit the named profiles. The dialog keeps no style of its own: it reads everything from `data`
 * and sends each edit to `onChange` as a new `SubtitleProfileData`. So the caller must pass the
 * result back in for the change to show. Only the name being typed during a rename and each hex
 * field's partial text are held locally.
 */
package com.lanvilix.tensei.ui.screens.player

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.SubtitleView
import com.lanvilix.tensei.data.models.SubtitleProfileData
import kotlinx.serialization.Serializable

/** One profile's subtitle style: colours as RRGGBB hex, the background's opacity and the text size as a factor. */
@Serializable
data class SubtitleFullSettings(
    val textColor: String = "FFFFFF",
    val backgroundColor: String = "000000",
    val backgroundOpacity: Float = 0.5f,
    val textScale: Float = 1f,
)

fun applySubtitleStyle(view: SubtitleView, settings: SubtitleFullSettings) {
    /**
     * The colour is masked to 24 bits and the opacity becomes the alpha byte: "000000" at 0.5
     * gives 127 and 0x7F000000. `toInt(16)` throws `NumberFormatException` on a string that is not
     * hex.
     */
    val background = (settings.backgroundColor.toInt(16) and 0xFFFFFF) or ((settings.backgroundOpacity * 255).toInt() shl 24)
    /**
     * Text is made fully opaque. There is no window colour, the edge is a black outline, and the
     * typeface is left as null.
     */
    view.setStyle(
        CaptionStyleCompat(
            settings.textColor.toInt(16) or (0xFF shl 24), background, AndroidColor.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE, AndroidColor.BLACK, null,
        )
    )
    /**
     * Scales the default size, so a `textScale` of 2 doubles it.
     */
    view.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * settings.textScale)
}

/**
 * The subtitle style profiles: pick, add or rename a profile, and set the active one's text and background colours
 * (hex), background opacity and text size. Each change goes to [onChange] at once.
 */
@Composable
fun SubtitleSettingsDialog(data: SubtitleProfileData, onChange: (SubtitleProfileData) -> Unit, onDismiss: () -> Unit) {
    // If the active name has no entry, defaults are shown. The first edit then stores them under
    // that name.
    val settings = data.profiles[data.activeProfile] ?: SubtitleFullSettings()
    // Adding a pair with the same key replaces the active profile's settings and leaves the rest
    // alone.
    val update = { changed: SubtitleFullSettings -> onChange(data.copy(profiles = data.profiles + (data.activeProfile to changed))) }
    var renaming by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Subtitle style") },
        text = {
            Column {
                Row {
                    data.profiles.keys.forEach { name ->
                        TextButton(onClick = { onChange(data.copy(activeProfile = name)) }) {
                            Text(if (name == data.activeProfile) "✓ $name" else name)
                        }
                    }
                    // With two profiles this makes "Profile 3", a copy of the current settings,
                    // and makes it active.
                    TextButton(onClick = {
                        val name = "Profile ${data.profiles.size + 1}"
                        onChange(SubtitleProfileData(data.profiles + (name to settings), name))
                    }) { Text("New") }
                    // The rename field starts with the current name.
                    TextButton(onClick = { renaming = data.activeProfile }) { Text("Rename") }
                }
                renaming?.let { name ->
                    OutlinedTextField(name, { renaming = it }, label = SubtitleSettingsDialogComposables.profileNameLabel, singleLine = true)
                    Row {
                        TextButton(onClick = { renaming = null }, content = SubtitleSettingsDialogComposables.cancelButtonLabel)
                        TextButton(
                            onClick = {
                                renaming = null
                                if (name.isNotBlank() && name !in data.profiles) onChange(
                                    SubtitleProfileData(data.profiles.mapKeys { if (it.key == data.activeProfile) name else it.key }, name)
                                )
                            },
                            content = SubtitleSettingsDialogComposables.renameButtonLabel,
                        )
                    }
                }
                HexField("Text colour", settings.textColor) { update(settings.copy(textColor = it)) }
                HexField("Background colour", settings.backgroundColor) { update(settings.copy(backgroundColor = it)) }
                // The percentage is truncated, so 0.555 shows "55%".
                Text("Background opacity ${(settings.backgroundOpacity * 100).toInt()}%")
                // The slider's default range is 0 to 1, which matches the opacity.
                Slider(settings.backgroundOpacity, { update(settings.copy(backgroundOpacity = it)) })
                Text("Text size ${(settings.textScale * 100).toInt()}%")
                // The text size runs from 50% to 200%.
                Slider(settings.textScale, { update(settings.copy(textScale = it)) }, valueRange = 0.5f..2f)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

/** A colour as six hex digits; it is taken once all six are typed. */
@Composable
private fun HexField(title: String, value: String, onColor: (String) -> Unit) {
    // Keyed on `value`, so a colour that changes outside the field replaces what was being typed.
    var text by remember(value) { mutableStateOf(value) }
    Text(title)
    OutlinedTextField(
        text,
        {
            // Anything past six characters is cut off.
            text = it.take(6)
            // Only six hex digits are sent on, in upper case: "ff00a" stays local, while "ff00aa"
            // becomes "FF00AA".
            if (Regex("[0-9a-fA-F]{6}").matches(text)) onColor(text.uppercase())
        },
        label = SubtitleSettingsDialogComposables.hexLabel,
        placeholder = SubtitleSettingsDialogComposables.rrggbbLabel,
        singleLine = true,
    )
}
