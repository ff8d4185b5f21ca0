/*
 * Holds the nullable Media object, which is read from a JSON key spelled exactly "Media".
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllCharactersData(
    val Media: AllCharactersMedia?
)
