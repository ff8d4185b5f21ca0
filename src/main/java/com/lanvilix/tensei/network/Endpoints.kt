package com.lanvilix.tensei.network

/**
 * Every outside address, each defaulting to the real service. When the JVM system property
 * `tensei.endpoints` holds a base URL such as http://127.0.0.1:PORT, each address becomes that URL
 * plus the service's own path (/anilist, /mal, ...). The property is read on every access.
 */
object Endpoints {
    private const val PROPERTY = "tensei.endpoints"

    private fun at(real: String, local: String): String =
        System.getProperty(PROPERTY)?.trimEnd('/')?.plus(local) ?: real

    object AniList {
        private val site: String get() = at("https://anilist.co", "/anilist")
        val graphql: String get() = at("https://graphql.anilist.co", "/anilist/graphql")
        val authorize: String get() = "$site/api/v2/oauth/authorize"
        fun animePageUrl(id: Int): String = "$site/anime/$id"
        fun mangaPageUrl(id: Int): String = "$site/manga/$id"
        fun userPageUrl(name: String): String = "$site/user/$name"
    }

    object MyAnimeList {
        private val oauth: String get() = at("https://myanimelist.net/v1/oauth2", "/mal/v1/oauth2")
        val api: String get() = at("https://api.myanimelist.net/v2", "/mal/v2")
        val authorize: String get() = "$oauth/authorize"
        val token: String get() = "$oauth/token"
        fun profileUrl(name: String): String = at("https://myanimelist.net", "/mal") + "/profile/$name"
    }

    object Tmdb {
        val api: String get() = at("https://api.themoviedb.org/3", "/tmdb/3")
    }

    object AniSkip {
        val api: String get() = at("https://api.aniskip.com/v2", "/aniskip/v2")
    }

    object Jikan {
        val api: String get() = at("https://api.jikan.moe/v4", "/jikan/v4")
    }

    object GitHub {
        val latestRelease: String get() = at("https://api.github.com", "/github") + "/repos/lanvilix/tensei/releases/latest"
    }

    object MangaDex {
        val api: String get() = at("https://api.mangadex.org", "/mangadex")
    }
}
