package com.lanvilix.tensei.viewmodel

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.lanvilix.tensei.util.ErrorHandler
import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The manifest meta-data under which an installed anime extension names its source class. */
const val ANIME_EXTENSION_CLASS_KEY = "tachiyomi.animeextension.class"

/**
 * Loads the source of the installed anime extension [packageName]: the class its manifest names (a leading "."
 * is relative to the package), from the package's own code. Null when the package is not installed, is no
 * extension, or its class cannot be loaded.
 */
fun loadAnimeSource(packageName: String): AnimeCatalogueSource? {
    val context: Application = Injekt.get()
    return try {
        val info = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val className = info.metaData?.getString(ANIME_EXTENSION_CLASS_KEY) ?: return null
        val code = context.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
        val fullName = if (className.startsWith(".")) packageName + className else className
        Class.forName(fullName, true, code.classLoader).getDeclaredConstructor().newInstance() as? AnimeCatalogueSource
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } catch (e: ReflectiveOperationException) {
        ErrorHandler.report("AnimeSourceLoader", "cannot load the source of $packageName", e)
        null
    }
}

/** The installed anime extensions: the packages whose manifest names a source class. */
fun installedAnimeExtensions(context: Context): List<PackageInfo> =
    context.packageManager.getInstalledPackages(0).filter { it.metaData(context, ANIME_EXTENSION_CLASS_KEY) != null }

/** The package's manifest meta-data [key], or null. */
fun PackageInfo.metaData(context: Context, key: String): String? =
    context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.getString(key)
