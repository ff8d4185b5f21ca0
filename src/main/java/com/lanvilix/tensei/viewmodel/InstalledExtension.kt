package com.lanvilix.tensei.viewmodel

import android.content.Context

/** The manifest meta-data under which an installed manga extension names its source class. */
const val MANGA_EXTENSION_CLASS_KEY = "tachiyomi.extension.class"

/** An installed manga extension. */
data class InstalledExtension(val packageName: String, val name: String, val versionName: String)

/** The installed manga extensions: the packages whose manifest names a manga source class. */
fun installedMangaExtensions(context: Context): List<InstalledExtension> {
    val packageManager = context.packageManager
    return packageManager.getInstalledPackages(0).filter { it.metaData(context, MANGA_EXTENSION_CLASS_KEY) != null }
        .map { InstalledExtension(it.packageName, packageManager.getApplicationLabel(it.applicationInfo!!).toString(), it.versionName.orEmpty()) }
}
