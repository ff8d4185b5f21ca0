/*
 * Stands in for an extension repo and for GitHub's releases API. The repo (/repo) answers its index
 * (/repo/index.min.json, the extensions of stubs/data/extensions.json) and each extension's APK file
 * (/repo/apk/<apk>); GitHub (/github) answers a repository's latest release (stubs/data/release.json) and its
 * asset. The APK files are stand-ins: bytes naming the package and version, which the device's installer
 * (Robolectric's package manager) takes by package name.
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExtensionRepoStub(private val baseUrl: String) {
    private fun data(file: String) = Json.parseToJsonElement(
        ExtensionRepoStub::class.java.getResourceAsStream("/stubs-data/$file")!!.use { String(it.readBytes()) },
    )

    /** The repo's extensions, as its index lists them. */
    val extensions: List<JsonObject> = data("extensions.json").jsonArray.map { it.jsonObject }

    fun repo(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val apk = path.removePrefix("/repo/apk/")
        val extension = extensions.find { it["apk"]?.jsonPrimitive?.content == apk }
        when {
            path == "/repo/index.min.json" -> exchange.sendText(200, extensions.toString(), "application/json")
            extension != null -> exchange.sendBytes(apkBytes(extension["pkg"]!!.jsonPrimitive.content, extension["code"]!!.jsonPrimitive.content))
            else -> exchange.sendText(404, "Not Found", "text/plain")
        }
    }

    fun github(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val latest = Regex("/github/repos/([^/]+/[^/]+)/releases/latest").matchEntire(path)
        val release = data("release.json").jsonObject
        val tag = release["tag_name"]!!.jsonPrimitive.content
        val asset = release["assets"]!!.jsonArray.map { it.jsonObject }.find { path.endsWith("/releases/download/$tag/" + it["name"]!!.jsonPrimitive.content) }
        when {
            // Each asset gets its download address on this server, under the asked repository.
            latest != null -> exchange.sendText(200, JsonObject(release + ("assets" to JsonArray(release["assets"]!!.jsonArray.map { item ->
                val name = item.jsonObject["name"]!!.jsonPrimitive.content
                JsonObject(item.jsonObject + ("browser_download_url" to JsonPrimitive("$baseUrl/github/${latest.groupValues[1]}/releases/download/$tag/$name")))
            }))).toString(), "application/json")
            asset != null -> exchange.sendBytes(apkBytes("com.lanvilix.tensei", release["tag_name"]!!.jsonPrimitive.content))
            else -> exchange.sendText(404, "Not Found", "text/plain")
        }
    }

    companion object {
        fun apkBytes(packageName: String, version: String) = "stand-in APK of $packageName $version".toByteArray()
    }
}

fun HttpExchange.sendBytes(bytes: ByteArray) {
    responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
    sendResponseHeaders(200, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}
