/*
 * Serializable wrapper that holds several manga lists together under one "lists" field.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaMediaListCollection(
    val lists: List<MangaMediaList>
)
