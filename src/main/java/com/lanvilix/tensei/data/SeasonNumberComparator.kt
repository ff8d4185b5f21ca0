/*
 * Orders TMDB seasons by ascending season_number; equal numbers compare as equal.
 */
package com.lanvilix.tensei.data

import com.lanvilix.tensei.data.models.TmdbSeason

class SeasonNumberComparator : Comparator<TmdbSeason> {
    override fun compare(a: TmdbSeason, b: TmdbSeason): Int = compareValues(a.season_number, b.season_number)
}
