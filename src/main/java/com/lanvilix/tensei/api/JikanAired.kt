/*
 * Decodes one optional string, from, which is null when its key is missing.
 */
package com.lanvilix.tensei.api

import kotlinx.serialization.Serializable

@Serializable
data class JikanAired(val from: String? = null)
