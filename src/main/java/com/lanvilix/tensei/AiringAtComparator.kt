/*
 * Orders airing schedule entries by ascending airingAt, using compareValues on each pair.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.AiringScheduleAnime

class AiringAtComparator : Comparator<AiringScheduleAnime> {
    override fun compare(o1: AiringScheduleAnime, o2: AiringScheduleAnime): Int {
        return compareValues(o1.airingAt, o2.airingAt)
    }
}
