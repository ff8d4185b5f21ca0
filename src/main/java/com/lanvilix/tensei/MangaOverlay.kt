package com.lanvilix.tensei

/**
 * Overlay state for manga detail view (characters, staff, recommendations, relations).
 */
sealed class MangaOverlay {
    abstract val mangaId: Int

    /** No overlay is shown. */
    data object None : MangaOverlay() {
        /**
         * None has no manga. Its mangaId of 0 only fills the abstract property, so check for None
         * before using the id.
         */
        override val mangaId: Int
            get() = 0
    }

    /** Show all characters for a manga (expanded view). */
    data class AllCharacters(override val mangaId: Int, val mangaTitle: String) : MangaOverlay()

    /** Show all staff for a manga (expanded view). */
    data class AllStaff(override val mangaId: Int, val mangaTitle: String) : MangaOverlay()

    /** Show all recommendations for a manga (expanded view). */
    data class AllRecommendations(override val mangaId: Int, val mangaTitle: String) : MangaOverlay()

    /** Show all relations for a manga (expanded view). */
    data class AllRelations(override val mangaId: Int, val mangaTitle: String) : MangaOverlay()
}
