/*
 * Decodes a response whose top-level data field must carry a ViewerData object.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ViewerResponse(
    val data: ViewerData
)
