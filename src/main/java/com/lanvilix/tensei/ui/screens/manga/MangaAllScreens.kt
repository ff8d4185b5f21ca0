package com.lanvilix.tensei.ui.screens.manga

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.MangaDetailMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.MangaRelation
import com.lanvilix.tensei.data.models.MangaStaffNode

/**
 * Four identical white 24dp back icons, each its own instance, so editing one leaves the others
 * unchanged. The white tint assumes a dark backdrop.
 */
private val charactersBackIcon: (@Composable () -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(24.dp), tint = Color.White) }
private val staffBackIcon: (@Composable () -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(24.dp), tint = Color.White) }
private val recommendationsBackIcon: (@Composable () -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(24.dp), tint = Color.White) }
private val relationsBackIcon: (@Composable () -> Unit) = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(24.dp), tint = Color.White) }

/** A "View All" page: a dark bar with the back arrow and the title, then a grid of cards of the manga's detail. */
@Composable
private fun MangaAllScreen(
    mangaId: Int,
    title: String,
    viewModel: MainViewModel,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    content: LazyGridScope.(MangaDetailMedia) -> Unit,
) {
    val loaded by viewModel.mangaDetail.collectAsState()
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(Modifier.fillMaxWidth().background(Color.Black).statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        val detail = loaded?.takeIf { it.id == mangaId } ?: return@Column
        LazyVerticalGrid(GridCells.Adaptive(100.dp), contentPadding = PaddingValues(12.dp)) { content(detail) }
    }
}

@Composable
fun MangaAllCharactersScreen(mangaId: Int, mangaTitle: String, viewModel: MainViewModel, onBack: () -> Unit, onCharacterClick: (Int) -> Unit) =
    MangaAllScreen(mangaId, "$mangaTitle · Characters", viewModel, charactersBackIcon, onBack) { detail ->
        val characters = detail.characters?.nodes.orEmpty()
        items(characters.size, { index -> LazyItemKeyOf(characters) { it.id }(index)!! }, LazyItemSpanOf(characters) { _, _ -> GridItemSpan(1) }, LazyItemTypeOf(characters, LazyItemNullType)) {
            MangaCharacterGridItem(characters[it], onCharacterClick)
        }
    }

@Composable
fun MangaAllStaffScreen(mangaId: Int, mangaTitle: String, viewModel: MainViewModel, onBack: () -> Unit, onStaffClick: (MangaStaffNode) -> Unit) =
    MangaAllScreen(mangaId, "$mangaTitle · Staff", viewModel, staffBackIcon, onBack) { detail ->
        val staff = detail.staff?.edges.orEmpty()
        val content = StaffGridItem(staff, onStaffClick)
        items(staff.size, { index -> LazyItemKeyOf(staff) { "${it.node?.id}-${it.role}" }(index)!! }) { content(this, it) }
    }

@Composable
fun MangaAllRecommendationsScreen(
    mangaId: Int,
    mangaTitle: String,
    viewModel: MainViewModel,
    preferEnglishTitles: Boolean,
    onBack: () -> Unit,
    onRecommendationClick: (MangaMedia) -> Unit,
) = MangaAllScreen(mangaId, "$mangaTitle · Recommendations", viewModel, recommendationsBackIcon, onBack) { detail ->
    val recommendations = detail.recommendations?.nodes.orEmpty().mapNotNull { it.mediaRecommendation?.toMangaMedia() }
    items(recommendations.size, { index -> LazyItemKeyOf(recommendations) { it.id }(index)!! }) {
        val rec = recommendations[it]
        val title = if (preferEnglishTitles && !rec.titleEnglish.isNullOrBlank()) rec.titleEnglish else rec.title
        Column(Modifier.padding(4.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = MangaRecommendationClick(rec, onRecommendationClick))) {
            Card(Modifier.fillMaxWidth().aspectRatio(0.75f), shape = RoundedCornerShape(12.dp)) { MangaCoverContent(rec, title) }
            Text(title, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            rec.averageScore?.let { score -> MangaRecommendationScore(score) }
        }
    }
}

@Composable
fun MangaAllRelationsScreen(mangaId: Int, mangaTitle: String, viewModel: MainViewModel, onBack: () -> Unit, onRelationClick: (MangaRelation) -> Unit) =
    MangaAllScreen(mangaId, "$mangaTitle · Relations", viewModel, relationsBackIcon, onBack) { detail ->
        val relations = mangaRelations(detail)
        items(relations.size, { index -> LazyItemKeyOf(relations) { "${it.id}-${it.relationType}" }(index)!! }) { RelationCard(relations[it], onRelationClick) }
    }
