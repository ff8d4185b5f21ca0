/*
 * Click callback for one recommendation. It logs the item's id, title and format under the
 * RecClick tag, then passes the same item to the given handler.
 */
package com.lanvilix.tensei.ui.screens.details

import android.util.Log
import com.lanvilix.tensei.data.models.ExploreAnime

class RecommendationClick(
    private val rec: ExploreAnime,
    private val onRecommendationClick: (ExploreAnime) -> Unit
) : () -> Unit {
    override fun invoke() {
            Log.d("RecClick", "Clickable fired: id=${rec.id} title=${rec.title} format=${rec.format}")
            onRecommendationClick(rec)
    }

}
