/*
 * Emits a download-failure toast saying the source manager has not been initialized.
 */
package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel

private class ToastSourceManagerMissing(private val model: MainViewModel) {
    suspend fun emit() {
        model._toastMessage.emit("Download failed: Source manager not initialized")
    }
}
