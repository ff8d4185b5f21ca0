/*
 * Draws a character's large image, cropped to fill the available space, with the full name as its
 * content description.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

// Character image AsyncImage content
internal class CharacterImageContent(
  private val character: com.lanvilix.tensei.data.models.MangaCharacterNode
) {
  @Composable
  fun ColumnScope.Content() {
    // A missing image or missing large URL becomes an empty model instead of null.
    val imgModel = character.image?.large ?: ""
    val description = character.name?.full
    AsyncImage(model = imgModel, contentDescription = description, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
  }
}
