/*
 * Wraps a character node as a no-argument callback that passes its nullable id onward.
 */
package com.lanvilix.tensei.ui.screens.manga

// Character click lambda
internal class CharacterClickAction(
  private val character: com.lanvilix.tensei.data.models.MangaCharacterNode,
  private val onCharacterClick: (Int?) -> Unit
) : () -> Unit {
  override fun invoke() { onCharacterClick(character.id) }
}
