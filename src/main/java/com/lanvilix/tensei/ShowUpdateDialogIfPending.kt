/*
 * Sets the update dialog flag when a pending release exists. With none, the flag is left
 * unchanged.
 */
package com.lanvilix.tensei

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvilix.tensei.update.GitHubRelease

suspend fun showUpdateDialogIfPending(pendingUpdateState: State<GitHubRelease?>, showUpdateDialog: MutableState<Boolean>) {
    if (pendingUpdateState.value != null) {
        showUpdateDialog.value = true
    }
}
