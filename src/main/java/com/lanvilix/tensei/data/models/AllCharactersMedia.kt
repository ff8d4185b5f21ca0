/*
 * Wraps the nullable characters connection that is nested inside the Media object.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllCharactersMedia(
    val characters: AllCharactersConnection?
)
