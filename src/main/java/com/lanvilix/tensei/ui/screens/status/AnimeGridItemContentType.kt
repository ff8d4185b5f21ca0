package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.AnimeMedia

// Items carry no content type; the lookup only checks the index.
internal class AnimeGridItemContentType(
    private val items: List<AnimeMedia>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
