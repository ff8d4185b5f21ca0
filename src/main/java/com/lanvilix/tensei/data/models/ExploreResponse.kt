/*
 * Top level of the decoded reply: data holds ExploreData, which holds Page.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ExploreResponse(
    val data: ExploreData
)
