/*
 * Draws a staff member's large image, cropped to fill the available space, with the full name as
 * its content description.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

// Staff image AsyncImage content
internal class StaffImageContent(
  private val staffNode: com.lanvilix.tensei.data.models.MangaStaffNode
) {
  @Composable
  fun ColumnScope.Content() {
    // A missing image or missing large URL becomes an empty model instead of null.
    val imgModel = staffNode.image?.large ?: ""
    val description = staffNode.name?.full
    AsyncImage(model = imgModel, contentDescription = description, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
  }
}
