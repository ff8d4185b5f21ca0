package com.lanvilix.tensei.ui.screens.airing

import com.lanvilix.tensei.data.models.AiringScheduleAnime

internal class TimelineAnimeClick(
    private val onAnimeClick: (AiringScheduleAnime) -> Unit,
    private val item: TimelineItem
) : () -> Unit {
    override fun invoke() {
        // Throws ClassCastException unless the item is a TimelineItem.Anime.
        onAnimeClick((item as TimelineItem.Anime).data)
    }
}
