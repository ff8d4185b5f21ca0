package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun AllFilterText() {
    Text("All")
}

@Composable
private fun UndownloadedFilterText() {
    Text("Undownloaded")
}

@Composable
private fun SelectiveFilterText() {
    Text("Selective")
}

@Composable
private fun RangeFilterText() {
    Text("Range")
}

@Composable
private fun RowScope.EpisodeCancelText() {
    Text("Cancel")
}

@Composable
private fun RowScope.DisableText() {
    Text("Disable")
}

@Composable
private fun RowScope.ContinueAnywayText() {
    Text("Continue Anyway")
}

@Composable
private fun RowScope.OkText() {
    Text("OK")
}

@Composable
private fun RowScope.OkConfirmText() {
    Text("OK")
}

@Composable
private fun RowScope.EpisodeCancelConfirmText() {
    Text("Cancel")
}
