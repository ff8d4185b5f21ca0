/*
 * Loads a staff member's large photo asynchronously with Coil, filling the whole space and
 * cropping the overflow.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

import com.lanvilix.tensei.data.models.DetailedAnimeStaffNode

@Composable
fun ColumnScope.StaffImage(staff: DetailedAnimeStaffNode) {
    // A missing image, url or name becomes a null model or description through safe calls rather
    // than throwing.
    AsyncImage(
        model = staff.image?.large,
        contentDescription = staff.name?.full,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
