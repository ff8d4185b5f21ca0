/*
 * Shared building blocks for the Settings pages: a top bar, section titles, a clickable value row
 * and a switch row, all laid out with the same 16dp side inset.
 */
package com.lanvilix.tensei.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The top bar of a Settings sub-page: its title and a back arrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsTopBar(title: String, onBack: () -> Unit) {
    // The back icon and action slot come from shared values, so only the title and onBack differ
    // between sub-pages.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
        actions = noTopBarActions,
    )
}

@Composable
fun SettingsSectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp))
}

/** A setting that opens something: its title and, below, its current value. */
@Composable
fun SettingsItem(title: String, value: String?, onClick: () -> Unit) {
    // The whole padded row is the click target; a null value leaves a single title line.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        if (value != null) Text(value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** An on/off setting; tapping the row switches it. */
@Composable
fun SettingsSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the row handles taps and passes the inverted state to onChange. The Switch has
    // a null onCheckedChange, so it only shows the state and takes no click of its own.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 takes the free width and pushes the switch to the end of the row.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}
