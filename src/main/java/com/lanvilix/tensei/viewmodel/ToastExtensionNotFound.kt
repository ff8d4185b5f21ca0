/*
 * Emits a download-failure toast saying the extension with the given package name was not found.
 */
package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel

private class ToastExtensionNotFound(private val model: MainViewModel, private val defaultPackage: String) {
    suspend fun emit() {
        model._toastMessage.emit("Download failed: Extension '$defaultPackage' not found")
    }
}
