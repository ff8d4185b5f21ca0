/*
 * Wraps a relation as a no-argument callback that passes the whole relation object to its handler.
 */
package com.lanvilix.tensei.ui.screens.manga

// Relation click lambda
internal class RelationClickAction(
  private val relation: com.lanvilix.tensei.data.models.MangaRelation,
  private val onRelationClick: (com.lanvilix.tensei.data.models.MangaRelation) -> Unit
) : () -> Unit {
  override fun invoke() { onRelationClick(relation) }
}
