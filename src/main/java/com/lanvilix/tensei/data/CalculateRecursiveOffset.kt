package com.lanvilix.tensei.data

/**
 * How many episodes the show aired before this anime's season: the episodes of its TV prequel, of that one's prequel
 * and so on, so that episode 1 of a second season is the show's episode offset + 1.
 */
suspend fun AnimeRepository.calculateRecursiveOffset(animeId: Int, visited: MutableSet<Int> = mutableSetOf(animeId)): Int {
    val prequel = fetchAnimeRelations(animeId)
        ?.firstOrNull { it.relationType == "PREQUEL" && it.format in setOf("TV", "TV_SHORT") && visited.add(it.id) }
        ?: return 0
    return (prequel.episodes ?: 0) + calculateRecursiveOffset(prequel.id, visited)
}
