/*
 * Top-level decoded body whose data field is required and non-null, unlike the nested fields.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllCharactersResponse(
    val data: AllCharactersData
)
