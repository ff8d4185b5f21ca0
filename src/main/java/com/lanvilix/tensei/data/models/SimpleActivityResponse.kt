/*
 * Serializable top-level response whose only field, "data", holds the activity payload.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SimpleActivityResponse(
    val data: SimpleActivityData
)
