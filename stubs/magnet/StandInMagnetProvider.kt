/*
 * Stands in for a magnet provider app: a content provider answering the app's queries (authority [AUTHORITY]) from the
 * anime of the stand-in server's data. /magnet gives a finished anime's batch magnet, seeded by the stand-in seeding
 * peer, and an empty magnet for an airing one, whose episodes are direct streams; /stream gives those streams (the
 * stand-in extension site's videos, a sub and a dub one, the asked category first). An unknown anime or an unreleased
 * episode gets no row. [install] registers it as an installed package through Robolectric.
 */
package com.lanvilix.tensei.stubs.magnet

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.lanvilix.tensei.extensions.ExtensionsViewModel
import com.lanvilix.tensei.stubs.StubServer
import com.lanvilix.tensei.stubs.int
import com.lanvilix.tensei.stubs.string
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandInMagnetProvider : ContentProvider() {
    lateinit var server: StubServer

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val anime = uri.getQueryParameter("anilistId")?.toIntOrNull()?.let { server.data.media(it) }
        val episode = uri.getQueryParameter("episode")?.toIntOrNull() ?: 0
        val released = anime != null && episode in 1..server.media.releasedEpisodes(anime)
        return when (uri.path) {
            "/magnet" -> MatrixCursor(arrayOf("magnet")).apply {
                if (released) addRow(arrayOf(if (anime!!.string("status") == "FINISHED") server.seedingPeer.magnet(anime.int("id")!!) else ""))
            }
            else -> MatrixCursor(arrayOf("url", "lang", "headers", "subtitles")).apply {
                if (!released) return@apply
                val site = server.baseUrl + "/extension"
                val categories = listOf("sub", "dub").sortedBy { it != uri.getQueryParameter("category") }
                categories.forEach { category ->
                    val video = "$site/video/${anime!!.int("id")}/$episode/${category.replaceFirstChar(Char::uppercase)}"
                    val subtitles = if (category == "sub") """[{"url": "$video/English/subtitles.vtt", "lang": "English"}]""" else "[]"
                    addRow(arrayOf("$video/1080p.mp4", category, """{"Referer": "$site/"}""", subtitles))
                }
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val PACKAGE = "com.lanvilix.tensei.stubs.magnet"
        const val AUTHORITY = "com.lanvilix.tensei.stubs.magnet.provider"

        /** Installs the provider app answering [ExtensionsViewModel.MAGNET_PROVIDER_ACTION] over [server]'s data. */
        fun install(context: Context, server: StubServer) {
            val provider = ProviderInfo().apply {
                authority = AUTHORITY
                name = StandInMagnetProvider::class.java.name
                packageName = PACKAGE
                nonLocalizedLabel = "Stand-in Magnets"
                exported = true
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            }
            val packageManager = shadowOf(context.packageManager)
            packageManager.installPackage(PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = provider.applicationInfo
            })
            packageManager.addOrUpdateProvider(provider)
            packageManager.addIntentFilterForProvider(ComponentName(PACKAGE, provider.name), IntentFilter(ExtensionsViewModel.MAGNET_PROVIDER_ACTION))
            Robolectric.setupContentProvider(StandInMagnetProvider::class.java, AUTHORITY).server = server
        }
    }
}
