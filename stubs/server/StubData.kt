/*
 * Stands in for the accounts and anime lists kept by AniList and MyAnimeList: the made-up users, anime and
 * list entries of stubs/data (class path "/stubs-data/"), held in memory. Writes change this copy only.
 */
package com.lanvilix.tensei.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** A made-up account, known to both sign-in stand-ins. */
data class StubUser(
    val id: Int,
    val name: String,
    /** AniList's avatar object, {large, medium}. */
    val avatar: JsonObject,
    val aniListToken: String,
    val malToken: String,
)

/** One anime on a user's list, in AniList terms (status CURRENT, PLANNING, COMPLETED, DROPPED, PAUSED, REPEATING). */
data class ListEntry(
    val id: Int,
    val userId: Int,
    val mediaId: Int,
    val status: String,
    val progress: Int,
    val score: Double,
    /** Epoch seconds of the last change. */
    val updatedAt: Long,
)

/**
 * All stand-in state. [users] and [media] are read-only; the list entries change through [save] and [delete], the
 * favourites through [toggleFavourite].
 * [baseUrl] replaces "{base}" in the data files (image addresses).
 */
class StubData(private val baseUrl: String) {

    val users: List<StubUser> = load("users.json")["users"]!!.jsonArray.map {
        val o = it.jsonObject
        StubUser(
            o["id"]!!.jsonPrimitive.int,
            o["name"]!!.jsonPrimitive.content,
            o["avatar"]!!.jsonObject,
            o["aniListToken"]!!.jsonPrimitive.content,
            o["malToken"]!!.jsonPrimitive.content,
        )
    }

    private val mangaFile = load("manga.json")

    /** Anime and manga in AniList's Media shape. */
    val media: List<JsonObject> = (load("anime.json")["media"]!!.jsonArray + mangaFile["media"]!!.jsonArray)
        .map { it.jsonObject }

    /** MangaDex's manga: id, title, altTitles and chapters (id, volume, chapter, language, pages). */
    val mangaDex: List<JsonObject> = mangaFile["mangadex"]!!.jsonArray.map { it.jsonObject }

    /** AniList's tag collection, in MediaTag's shape. */
    val tags: List<JsonObject> = load("tags.json")["tags"]!!.jsonArray.map { it.jsonObject }

    private val entries: MutableList<ListEntry> = load("list-entries.json")["entries"]!!.jsonArray.map {
        val o = it.jsonObject
        ListEntry(
            o["id"]!!.jsonPrimitive.int,
            o["userId"]!!.jsonPrimitive.int,
            o["mediaId"]!!.jsonPrimitive.int,
            o["status"]!!.jsonPrimitive.content,
            o["progress"]!!.jsonPrimitive.int,
            o["score"]!!.jsonPrimitive.double,
            o["updatedAt"]!!.jsonPrimitive.long,
        )
    }.toMutableList()

    /** Each user's favourite anime and manga (media ids, in order), changed by [toggleFavourite]. */
    private val favourites: MutableMap<Int, MutableList<Int>> = load("users.json")["users"]!!.jsonArray.associate {
        val o = it.jsonObject
        o["id"]!!.jsonPrimitive.int to o["favourites"]!!.jsonArray.map { id -> id.jsonPrimitive.int }.toMutableList()
    }.toMutableMap()

    @Synchronized
    fun favourites(userId: Int): List<Int> = favourites[userId].orEmpty().toList()

    /** Adds the media to the user's favourites, or takes it out when it is one. */
    @Synchronized
    fun toggleFavourite(userId: Int, mediaId: Int) {
        val list = favourites.getOrPut(userId) { mutableListOf() }
        if (!list.remove(mediaId)) list += mediaId
    }

    fun user(id: Int): StubUser? = users.find { it.id == id }
    fun userNamed(name: String): StubUser? = users.find { it.name.equals(name, ignoreCase = true) }
    fun userByAniListToken(token: String?): StubUser? = users.find { it.aniListToken == token }
    fun userByMalToken(token: String?): StubUser? = users.find { it.malToken == token }

    fun media(id: Int): JsonObject? = media.find { it.int("id") == id }
    fun mediaByMalId(idMal: Int): JsonObject? = media.find { it.int("idMal") == idMal }

    /** The user's entries, most recently changed first. */
    @Synchronized
    fun entries(userId: Int): List<ListEntry> = entries.filter { it.userId == userId }.sortedByDescending { it.updatedAt }

    @Synchronized
    fun entry(id: Int): ListEntry? = entries.find { it.id == id }

    /** Creates or updates the user's entry for the media; null arguments keep the old value (or the default). */
    @Synchronized
    fun save(userId: Int, mediaId: Int, status: String?, progress: Int?, score: Double?): ListEntry {
        val old = entries.find { it.userId == userId && it.mediaId == mediaId }
        val entry = ListEntry(
            id = old?.id ?: ((entries.maxOfOrNull { it.id } ?: 0) + 1),
            userId = userId,
            mediaId = mediaId,
            status = status ?: old?.status ?: "CURRENT",
            progress = progress ?: old?.progress ?: 0,
            score = score ?: old?.score ?: 0.0,
            updatedAt = maxOf(System.currentTimeMillis() / 1000, (old?.updatedAt ?: 0) + 1),
        )
        if (old != null) entries[entries.indexOf(old)] = entry else entries += entry
        return entry
    }

    /** Removes the entry; false when there was none. */
    @Synchronized
    fun delete(entryId: Int): Boolean = entries.removeIf { it.id == entryId }

    fun load(file: String): JsonObject {
        val text = StubData::class.java.getResourceAsStream("/stubs-data/$file")?.use { String(it.readBytes()) }
            ?: error("/stubs-data/$file is not on the class path")
        return Json.parseToJsonElement(text.replace("{base}", baseUrl)).jsonObject
    }
}

/** An Int field of a JSON object, or null when absent or null. */
fun JsonObject.int(name: String): Int? = this[name]?.jsonPrimitive?.intOrNull

/** A String field of a JSON object, or null when absent or null. */
fun JsonObject.string(name: String): String? = this[name]?.jsonPrimitive?.contentOrNull

/** The romaji title of an AniList media object. */
fun JsonObject.romajiTitle(): String? = this["title"]?.jsonObject?.string("romaji")

