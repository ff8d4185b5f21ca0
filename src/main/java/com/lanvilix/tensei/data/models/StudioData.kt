/*
 * Serializable studio record; isAnimationStudio falls back to true when input omits it.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StudioData(
    val id: Int,
    val name: String,
    val isAnimationStudio: Boolean = true
)
