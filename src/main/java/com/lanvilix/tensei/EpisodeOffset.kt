/*
 * Returns the repository's recursive offset for the anime's id, suspending until it is computed.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.data.calculateRecursiveOffset
import com.lanvilix.tensei.data.models.AnimeMedia

suspend fun episodeOffset(viewModel: MainViewModel, anime: AnimeMedia): Int {
    return viewModel.repository.calculateRecursiveOffset(anime.id)
}
