package com.lanvilix.tensei.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvilix.tensei.BuildConfig
import com.lanvilix.tensei.extensions.downloadAndInstallApk
import com.lanvilix.tensei.network.Endpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * The app's self-update: the latest GitHub release is checked once; a newer one than this build waits in
 * [pendingUpdate] for the dialog, and its APK is downloaded and handed to the system installer.
 */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    private val client = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }
    private val _pendingUpdate = MutableStateFlow<GitHubRelease?>(null)
    val pendingUpdate: StateFlow<GitHubRelease?> = _pendingUpdate
    private val _toastMessage = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toastMessage: SharedFlow<String> = _toastMessage

    init {
        viewModelScope.launch {
            val release = withContext(Dispatchers.IO) {
                runCatching {
                    client.newCall(Request.Builder().url(Endpoints.GitHub.latestRelease).build()).execute().use { response ->
                        if (response.isSuccessful) json.decodeFromString<GitHubRelease>(response.body.string()) else null
                    }
                }.getOrNull()
            }
            if (release != null && isNewer(release.tagName, BuildConfig.VERSION_NAME)) _pendingUpdate.value = release
        }
    }

    /** Downloads the release's APK and hands it to the installer. */
    fun setReleaseAndDownload(release: GitHubRelease) {
        _pendingUpdate.value = null
        val asset = release.assets.firstOrNull { it.name.endsWith(".apk") } ?: return
        viewModelScope.launch {
            val app = getApplication<Application>()
            _toastMessage.emit("Downloading ${release.name ?: release.tagName}…")
            try {
                downloadAndInstallApk(app, client, asset.downloadUrl, File(app.cacheDir, "update/${asset.name}"))
            } catch (e: IOException) {
                _toastMessage.emit("Update download failed: ${e.message}")
            }
        }
    }
}

/** Whether the release tag ("v1.3.0") names a later version than [current] ("1.2.1"), part by part. */
fun isNewer(tag: String, current: String): Boolean {
    fun parts(version: String) = version.trimStart('v', 'V').split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val (a, b) = parts(tag) to parts(current)
    for (i in 0 until maxOf(a.size, b.size)) {
        val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}
