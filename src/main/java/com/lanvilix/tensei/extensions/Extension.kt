package com.lanvilix.tensei.extensions

/** An extension a repo offers ([apkUrl] set) or one installed on the device. */
data class Extension(
    val name: String,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val lang: String = "",
    val nsfw: Boolean = false,
    val apkUrl: String = "",
)
