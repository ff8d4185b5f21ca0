/*
 * Builds a click callback that sends the edge's node id to the handler; the node must be set by
 * click time.
 */
package com.lanvilix.tensei.ui.screens.details

import com.lanvilix.tensei.data.models.DetailedAnimeStaffEdge

fun staffClickAction(
    staffEdge: DetailedAnimeStaffEdge,
    onStaffClick: (Int) -> Unit
): () -> Unit = {
    onStaffClick(staffEdge.node!!.id)
}
