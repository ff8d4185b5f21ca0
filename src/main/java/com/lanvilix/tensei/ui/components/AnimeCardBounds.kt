package com.lanvilix.tensei.ui.components

/**
 * The explore screens' name for the bounds of an anime card; one class serves home and explore.
 */
typealias AnimeCardBounds = HomeAnimeCardBounds
