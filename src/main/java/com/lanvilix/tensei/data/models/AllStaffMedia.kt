/*
 * Serializable link from the Media object to its nullable staff connection of StaffData nodes.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllStaffMedia(
    val staff: AllStaffConnection?
)
