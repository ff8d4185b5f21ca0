/*
 * Serializable top-level wrapper whose nullable Media property is read from the key "Media".
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllStaffData(
    val Media: AllStaffMedia?
)
