/*
 * Wraps the staff payload under one required data field for kotlinx.serialization decoding.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllStaffResponse(val data: AllStaffData)
