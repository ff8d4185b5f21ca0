package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.AnimeMedia

class PausedListScoreComparator<T> : Comparator<T> {
    /**
     * Highest averageScore first; a null score compares as 0. Other element types throw
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as AnimeMedia).averageScore ?: 0, (a as AnimeMedia).averageScore ?: 0)
}
