package com.lanvilix.tensei.extensions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.extensions.ExtensionBrowserScreenComposables as Composables

/** One repo's extensions, filtered by name, language or package; copy its URL or remove it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExtensionBrowserScreen(repo: RepoState, viewModel: ExtensionsViewModel, uiState: State<ExtensionsUiState>, onBack: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    var filter by remember { mutableStateOf("") }
    var confirmRemove by remember { mutableStateOf(false) }
    BackHandler(onBack = onBack)
    val installed = uiState.value.extensions.map { it.packageName }.toSet()
    val shown = repo.extensions.filter { ext ->
        listOf(ext.name, ext.lang, ext.packageName).any { it.contains(filter.trim(), ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(repo.label ?: repo.url, maxLines = 1) },
            navigationIcon = { IconButton(onBack, content = Composables.backIcon) },
            actions = {
                IconButton({ clipboard.setText(AnnotatedString(repo.url)) }, content = Composables.copyUrlIcon)
                IconButton({ confirmRemove = true }, content = Composables.removeRepoIcon)
            },
        )
        OutlinedTextField(
            value = filter,
            onValueChange = { filter = it },
            label = Composables.searchLabel,
            placeholder = Composables.filterPlaceholder,
            leadingIcon = Composables.searchIcon,
            trailingIcon = if (filter.isEmpty()) null else ({ IconButton({ filter = "" }, content = Composables.clearIcon) }),
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        )
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            items(shown, key = { it.packageName }) { ext ->
                val install = { it: Extension -> viewModel.installExtension(it) }
                ExtensionCard(ext, install, install, ext.packageName in uiState.value.updatablePackageNames, repo.url)
                if (ext.packageName in installed && ext.packageName !in uiState.value.updatablePackageNames) {
                    Text("Installed", color = TenseiForegroundMuted, modifier = Modifier.padding(start = 12.dp))
                }
            }
        }
    }
    if (confirmRemove) RemoveRepoDialog(repo.url, { confirmRemove = false }) {
        confirmRemove = false
        viewModel.removeRepo(repo.url)
        onBack()
    }
}
