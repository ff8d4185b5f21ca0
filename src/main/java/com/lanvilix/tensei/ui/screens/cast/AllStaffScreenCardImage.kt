/*
 * Draws a staff member's large image, cropped to fill all the space its parent column gives it.
 * When a full name is present, it serves as the image's accessibility description.
 */
package com.lanvilix.tensei.ui.screens.cast

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.StaffData

internal class AllStaffScreenCardImage(private val staffMember: StaffData) {
    @Composable
    fun ColumnScope.Content() {
        AsyncImage(
            model = staffMember.image?.large,
            contentDescription = staffMember.name?.full,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
