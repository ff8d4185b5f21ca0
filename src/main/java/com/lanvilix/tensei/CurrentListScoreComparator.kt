package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.AnimeMedia

class CurrentListScoreComparator : Comparator<AnimeMedia> {
    /**
     * Highest averageScore first; a null score compares as 0.
     */
    override fun compare(a: AnimeMedia, b: AnimeMedia): Int = compareValues(b.averageScore ?: 0, a.averageScore ?: 0)
}
