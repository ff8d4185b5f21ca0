/*
 * Wraps a staff node as a no-argument callback that passes its nullable id onward.
 */
package com.lanvilix.tensei.ui.screens.manga

// Staff click lambda
internal class StaffClickAction(
  private val staffNode: com.lanvilix.tensei.data.models.MangaStaffNode,
  private val onStaffClick: (Int?) -> Unit
) : () -> Unit {
  override fun invoke() { onStaffClick(staffNode.id) }
}
