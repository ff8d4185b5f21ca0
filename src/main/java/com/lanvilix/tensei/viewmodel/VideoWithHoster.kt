/*
 * Pairs a video with a hoster name, with data-class equality and copying.
 */
package com.lanvilix.tensei.viewmodel

import eu.kanade.tachiyomi.animesource.model.Video

data class VideoWithHoster(
    val video: Video,
    val hosterName: String
)
