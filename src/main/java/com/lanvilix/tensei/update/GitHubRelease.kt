package com.lanvilix.tensei.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A release of the app on GitHub, as its releases API gives it. */
@Serializable
data class GitHubRelease(
    @SerialName("tag_name") val tagName: String,
    val name: String? = null,
    val body: String? = null,
    val assets: List<GitHubAsset> = emptyList(),
)

@Serializable
data class GitHubAsset(
    val name: String,
    @SerialName("browser_download_url") val downloadUrl: String,
)
