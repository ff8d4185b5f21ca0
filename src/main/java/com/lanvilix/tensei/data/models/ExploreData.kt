/*
 * Serializable wrapper whose Page property name matches the capitalized JSON key exactly.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ExploreData(
    val Page: ExplorePage
)
