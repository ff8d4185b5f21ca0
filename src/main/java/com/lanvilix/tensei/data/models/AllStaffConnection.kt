/*
 * Serializable holder for a list of StaffData nodes; a missing list decodes as empty.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllStaffConnection(
    val nodes: List<StaffData> = emptyList()
)
