/*
 * Describes which dialog, if any, sits above the main screen, and where closing it leads. Each
 * dialog carries the ids it needs to load its content, plus its own back history in
 * previousStates. Closing a dialog calls back(), which returns the last entry of that history, or
 * None when the history is empty.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.ExploreAnime

/**
 * The overlay shown above the main screen. previousStates is the back history: closing an overlay returns to the
 * last of them.
 */
sealed class OverlayState {
    /**
     * No overlay is shown; it has no history, so back() on it returns None again.
     */
    data object None : OverlayState()

    data class ExploreAnimeDialog(
        val anime: ExploreAnime,
        val firstAnime: ExploreAnime?,
        val isLoading: Boolean,
        val previousStates: List<OverlayState> = emptyList(),
    ) : OverlayState()

    data class CharacterDialog(
        val characterId: Int,
        val mediaId: Int,
        val previousStates: List<OverlayState> = emptyList(),
    ) : OverlayState()

    data class StaffDialog(
        val staffId: Int,
        val mediaId: Int,
        val previousStates: List<OverlayState> = emptyList(),
    ) : OverlayState()

    data class AllCastDialog(
        val mediaId: Int,
        val mediaTitle: String,
        val previousStates: List<OverlayState> = emptyList(),
    ) : OverlayState()

    data class AllStaffDialog(
        val mediaId: Int,
        val mediaTitle: String,
        val previousStates: List<OverlayState> = emptyList(),
    ) : OverlayState()

    /** The overlay that closing this one returns to: the last of its back history, or none. */
    fun back(): OverlayState = when (this) {
        /**
         * This `when` is used as an expression, so it must cover every subclass: a new dialog type
         * needs its own branch here before the code compiles.
         */
        None -> null
        is ExploreAnimeDialog -> previousStates.lastOrNull()
        is CharacterDialog -> previousStates.lastOrNull()
        is StaffDialog -> previousStates.lastOrNull()
        is AllCastDialog -> previousStates.lastOrNull()
        is AllStaffDialog -> previousStates.lastOrNull()
        is AllRelationsDialog -> previousStates.lastOrNull()
        is AllRecommendationsDialog -> previousStates.lastOrNull()
    } ?: None

    data class AllRelationsDialog(
        val mediaId: Int,
        val mediaTitle: String,
        val previousStates: List<OverlayState> = emptyList(),
    ) : OverlayState()

    data class AllRecommendationsDialog(
        val mediaId: Int,
        val mediaTitle: String,
        val previousStates: List<OverlayState> = emptyList(),
    ) : OverlayState()
}
