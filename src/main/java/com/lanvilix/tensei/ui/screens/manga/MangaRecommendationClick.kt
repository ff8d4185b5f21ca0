/*
 * Binds one recommendation to the click callback so it can serve as a no-argument handler.
 */
package com.lanvilix.tensei.ui.screens.manga

import com.lanvilix.tensei.data.models.MangaMedia

internal class MangaRecommendationClick(
    private val rec: MangaMedia,
    private val onRecommendationClick: (MangaMedia) -> Unit
) : () -> Unit {
    override fun invoke() {
        onRecommendationClick(rec)
    }
}
