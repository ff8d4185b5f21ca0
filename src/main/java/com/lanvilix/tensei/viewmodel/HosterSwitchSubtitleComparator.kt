package com.lanvilix.tensei.viewmodel

import eu.kanade.tachiyomi.animesource.model.Track

// Orders tracks descending by rank: preferred language first, then English, then the rest
class HosterSwitchSubtitleComparator(private val preferredLang: String): Comparator<Track> {
    override fun compare(o1: Track, o2: Track): Int {
        // Arguments are swapped so higher ranks sort first, e.g. preferred (2) before English (1)
        // before others (0).
        return compareValues(
            if(o2.lang.equals(preferredLang,true)) 2 else if(o2.lang.equals("English",true)) 1 else 0,
            if(o1.lang.equals(preferredLang,true)) 2 else if(o1.lang.equals("English",true)) 1 else 0
        )
    }
}
