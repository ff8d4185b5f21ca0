/*
 * Index-based key lookup for staff lists: fetches items[index] and applies the key function to it.
 */
package com.lanvilix.tensei.ui.screens.cast

import com.lanvilix.tensei.data.models.StaffData

internal class AllStaffScreenKeyMapper(
    private val key: (StaffData) -> Any,
    private val items: List<StaffData>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
