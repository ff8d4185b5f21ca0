/*
 * Serializable wrapper holding one SimpleActivityPage under a property named Page, which sets the
 * key that serialization uses.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SimpleActivityData(
    val Page: SimpleActivityPage
)
