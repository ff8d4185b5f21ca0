package com.lanvilix.tensei.data

import com.lanvilix.tensei.data.models.TmdbSeason

/**
 * Same ordering as SeasonNumberComparator: ascending by season_number, for the seasons of the alternative
 * TMDB show (the list betterAllSeasonDetails fetches).
 */
class AltShowSeasonNumberComparator : Comparator<TmdbSeason> {
    override fun compare(a: TmdbSeason, b: TmdbSeason): Int = compareValues(a.season_number, b.season_number)
}
