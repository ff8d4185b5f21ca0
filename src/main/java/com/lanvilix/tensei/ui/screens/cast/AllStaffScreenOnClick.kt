/*
 * A no-argument click handler that reports the stored staff member's id to onStaffClick.
 */
package com.lanvilix.tensei.ui.screens.cast

import com.lanvilix.tensei.data.models.StaffData

internal class AllStaffScreenOnClick(
    private val onStaffClick: (Int) -> Unit,
    private val staffMember: StaffData
) : () -> Unit {
    override fun invoke() { onStaffClick(staffMember.id) }
}
