/*
 * Serializable holder of two optional titles; each decodes to null when its key is absent.
 */
package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

@Serializable
data class MalAlternativeTitles(
    val en: String? = null,
    val ja: String? = null
)
