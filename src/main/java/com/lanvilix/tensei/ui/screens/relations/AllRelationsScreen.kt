/*
 * Loads an anime's relations or its recommendations once per media id and lays them out as cover
 * cards in a shared grid. Each screen holds a nullable list that is null while the fetch runs and
 * a list once it returns, so a failed fetch ends as an empty grid rather than an endless load.
 * Recommendations are converted into AnimeRelation first, so both screens use the one private
 * RelationGrid, which differs only in whether the relation type is shown.
 */
package com.lanvilix.tensei.ui.screens.relations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.ui.screens.cast.CardGrid
import com.lanvilix.tensei.ui.screens.cast.OverlayPage
import com.lanvilix.tensei.ui.screens.details.RelationImage
import com.lanvilix.tensei.ui.screens.details.RelationTypeLabel
import com.lanvilix.tensei.ui.screens.details.relationClickAction

/**
 * Every relation of an anime (sequels, side stories, adaptations) in a grid with its relation type.
 */
@Composable
fun AllRelationsScreen(mediaId: Int, mediaTitle: String, viewModel: MainViewModel, onBack: () -> Unit, onRelationClick: (AnimeRelation) -> Unit) {
    // Null means not yet loaded, and keying remember on mediaId drops the old list when another
    // anime is opened.
    val relations = remember(mediaId) { mutableStateOf<List<AnimeRelation>?>(null) }
    // orEmpty turns a failed fetch into an empty list, so the page still leaves its loading state.
    LaunchedEffect(mediaId) { relations.value = viewModel.repository.fetchAnimeRelations(mediaId).orEmpty() }
    // The last argument tells the page whether loading has finished.
    OverlayPage("$mediaTitle · Relations", onBack, { AllRelationsBackIcon() }, relations.value != null) {
        RelationGrid(relations.value.orEmpty(), showType = true, onRelationClick)
    }
}

/**
 * Every anime AniList users recommend for this one, in a grid.
 */
@Composable
fun AllRecommendationsScreen(
    mediaId: Int,
    mediaTitle: String,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    onRecommendationClick: (AnimeRelation) -> Unit,
) {
    val recommendations = remember(mediaId) { mutableStateOf<List<AnimeRelation>?>(null) }
    LaunchedEffect(mediaId) {
        recommendations.value = viewModel.repository.fetchAnimeRecommendations(mediaId).orEmpty().map {
            // The romaji title falls back to the English one, then to an empty string, and each
            // item gets the fixed type RECOMMENDATION.
            AnimeRelation(it.id, it.title?.romaji ?: it.title?.english ?: "", it.coverImage?.extraLarge ?: "", it.episodes,
                it.averageScore, it.format, "RECOMMENDATION")
        }
    }
    OverlayPage("$mediaTitle · Recommendations", onBack, { AllRecommendationsBackIcon() }, recommendations.value != null) {
        // No type label here, since every item would carry the same one.
        RelationGrid(recommendations.value.orEmpty(), showType = false, onRecommendationClick)
    }
}

@Composable
private fun RelationGrid(relations: List<AnimeRelation>, showType: Boolean, onClick: (AnimeRelation) -> Unit) {
    CardGrid {
        // Ids serve as the grid's item keys, so each must appear only once in the list.
        items(relations, key = { it.id }) { relation ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = relationClickAction(onClick, relation))) {
                // A 0.75 ratio makes the cover taller than wide, so a cell 120 dp wide gets a
                // cover 160 dp tall.
                Card(Modifier.fillMaxWidth().aspectRatio(0.75f), shape = RoundedCornerShape(12.dp)) { RelationImage(relation) }
                Spacer(Modifier.height(6.dp))
                Text(relation.title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (showType) Surface(shape = RoundedCornerShape(6.dp), color = Color.Black.copy(alpha = 0.8f)) { RelationTypeLabel(relation) }
            }
        }
    }
}
