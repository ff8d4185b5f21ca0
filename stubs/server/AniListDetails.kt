/*
 * Stands in for AniList's detail answers: a Media with its description, studios, trailer, characters, staff,
 * relations and recommendations, and the Character and Staff root fields, computed from stubs/data/details.json
 * and the anime of StubData.
 */
package com.lanvilix.tensei.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AniListDetails(private val data: StubData) {
    private val details = data.load("details.json")
    private val characters = details["characters"]!!.jsonArray.map { it.jsonObject }
    private val staff = details["staff"]!!.jsonArray.map { it.jsonObject }

    /** The ids of the anime a staff member worked on, with the role in each. */
    private fun JsonObject.staffMedia() = this["media"]!!.jsonArray.map { it.jsonObject.int("id")!! to it.jsonObject.string("role") }

    private fun JsonObject.withoutLinks() = JsonObject(this - "media")

    /** The anime as the detail query asks for it: its own fields plus everything linked to it. */
    fun media(media: JsonObject): JsonObject {
        val id = media.int("id")!!
        val extra = details["media"]!!.jsonObject[id.toString()]?.jsonObject
        // Every detail field is added whatever the query selects. Characters, staff, relations and
        // recommendations are given in full, with no paging arguments read. A GraphQL server such
        // as AniList answers only the fields selected and pages these connections.
        return JsonObject(media + buildJsonObject {
            put("description", extra?.get("description") ?: JsonNull)
            put("trailer", extra?.get("trailer") ?: JsonNull)
            putJsonObject("studios") {
                putJsonArray("nodes") { extra?.get("studios")?.jsonArray?.forEach { addJsonObject { put("name", it) } } }
            }
            putJsonObject("characters") {
                putJsonArray("nodes") {
                    characters.filter { c -> c["media"]!!.jsonArray.any { it.jsonPrimitive.int == id } }.forEach { add(it.withoutLinks()) }
                }
            }
            putJsonObject("staff") {
                val credited = staff.mapNotNull { s -> s.staffMedia().find { it.first == id }?.let { s to it.second } }
                putJsonArray("nodes") { credited.forEach { add(it.first.withoutLinks()) } }
                putJsonArray("edges") {
                    credited.forEach { (s, role) ->
                        addJsonObject {
                            put("role", role)
                            put("node", s.withoutLinks())
                        }
                    }
                }
            }
            putJsonObject("relations") {
                putJsonArray("edges") {
                    details["relations"]!!.jsonArray.map { it.jsonObject }.filter { it.int("from") == id }.forEach { r ->
                        val related = data.media(r.int("to")!!) ?: return@forEach
                        addJsonObject {
                            put("relationType", r["relationType"]!!)
                            put("node", related)
                        }
                    }
                }
            }
            putJsonObject("recommendations") {
                putJsonArray("nodes") {
                    details["recommendations"]!!.jsonObject[id.toString()]?.jsonArray?.forEach { rec ->
                        val recommended = data.media(rec.jsonPrimitive.int) ?: return@forEach
                        addJsonObject { put("mediaRecommendation", recommended) }
                    }
                }
            }
        })
    }

    fun character(id: Int): JsonElement = characters.find { it.int("id") == id }?.let { c ->
        JsonObject(c + buildJsonObject {
            putJsonObject("media") {
                putJsonArray("nodes") { c["media"]!!.jsonArray.mapNotNull { data.media(it.jsonPrimitive.int) }.forEach { add(it) } }
            }
        })
    } ?: throw GraphQlError(404, "Not Found.")

    fun staff(id: Int): JsonElement = staff.find { it.int("id") == id }?.let { s ->
        JsonObject(s + buildJsonObject {
            putJsonObject("staffMedia") {
                putJsonArray("edges") {
                    s.staffMedia().forEach { (mediaId, role) ->
                        val media = data.media(mediaId) ?: return@forEach
                        addJsonObject {
                            put("staffRole", role)
                            put("node", media)
                        }
                    }
                }
            }
        })
    } ?: throw GraphQlError(404, "Not Found.")
}
