/*
 * Click handler that passes the wrapped timeline anime's data to the supplied callback each time
 * it is invoked.
 */
package com.lanvilix.tensei.ui.screens.airing

import com.lanvilix.tensei.data.models.AiringScheduleAnime

internal class TimelineAnimeClick(
    private val onAnimeClick: (AiringScheduleAnime) -> Unit,
    private val item: TimelineItem.Anime
) : () -> Unit {
    override fun invoke() {
        onAnimeClick(item.data)
    }
}
