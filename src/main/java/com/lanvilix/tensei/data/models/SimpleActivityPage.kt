/*
 * Serializable page that holds its activity entries in the "activities" list.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SimpleActivityPage(
    val activities: List<SimpleActivityEntry>
)
