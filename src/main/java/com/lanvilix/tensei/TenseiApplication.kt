/*
 * Sets up app-wide state at process start: onCreate registers the Application, Context and a
 * shared Json config as Injekt singletons and creates the torrent engine, while newImageLoader
 * gives Coil bounded memory and disk image caches.
 */
package com.lanvilix.tensei

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.lanvilix.tensei.torrent.TorrentEngine
import kotlinx.serialization.json.Json
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.InjektScope
import uy.kohesive.injekt.api.TypeReference

class TenseiApplication : Application(), ImageLoaderFactory {

    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var torrentEngine: TorrentEngine
        private set

    override fun onCreate() {
        super.onCreate()

        Injekt.register(Application::class.java, this)
        Injekt.register(Context::class.java, this)

        // Unknown JSON keys are skipped, and with explicitNulls off, null properties are left out
        // when encoding.
        Injekt.register(Json::class.java, Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        })

        torrentEngine = TorrentEngine(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(512L * 1024 * 1024)
                    .build()
            }
            .respectCacheHeaders(false)
            .crossfade(false)
            .build()
    }
}

/**
 * Injekt's registry takes a TypeReference; this registers [instance] under the plain class [cls], the key that
 * `Injekt.get<T>()` looks up for a non-generic T.
 */
private fun <T : Any> InjektScope.register(cls: Class<T>, instance: T) =
    addSingleton(object : TypeReference<T> {
        override val type = cls
    }, instance)
