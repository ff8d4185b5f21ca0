/*
 * Serializable record pairing a numeric start time with skip type and skip id strings.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Timestamp(
    val startTime: Double,
    val skipType: String,
    val skipId: String
)
