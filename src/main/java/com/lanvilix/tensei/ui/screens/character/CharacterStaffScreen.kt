/*
 * Shows the detail pages for a character and for a staff member, both built on one private
 * PersonPage frame that adds a share action. Each screen fetches its detail once per id, stores it
 * in state, and sets a separate loaded flag after the fetch. A null result therefore still ends
 * the spinner and leaves only the bar. The body is a LazyColumn: personHeader adds the picture,
 * the names and any description parsed from HTML. A horizontal row then lists the related media,
 * and an 80dp spacer ends the list.
 */
package com.lanvilix.tensei.ui.screens.character

import android.content.Intent
import android.text.Html
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.CharacterAnimeNode
import com.lanvilix.tensei.data.models.CharacterDetail
import com.lanvilix.tensei.data.models.DetailedCharacterName
import com.lanvilix.tensei.data.models.MediaCoverImage
import com.lanvilix.tensei.data.models.StaffDetail
import com.lanvilix.tensei.ui.screens.cast.OverlayPage

/**
 * Each lambda is one instance held by this object and reused wherever it is passed.
 */
object CharacterStaffScreenSlots {
  /**
   * White 24dp share icon; the next lambda draws the same icon.
   */
  val characterShareIcon: @Composable () -> Unit =
      { Icon(
          imageVector = Icons.Default.Share,
          contentDescription = "Share",
          modifier = Modifier.size(24.dp),
          tint = Color.White
      ) }

  val staffShareIcon: @Composable () -> Unit =
      { Icon(
          imageVector = Icons.Default.Share,
          contentDescription = "Share",
          modifier = Modifier.size(24.dp),
          tint = Color.White
      ) }

  /**
   * Fixed 80dp gap added as a lazy list item; the next lambda is identical.
   */
  val characterBottomSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(80.dp))
  }

  val staffBottomSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(modifier = Modifier.height(80.dp))
  }
}

/**
 * A character's page: picture, names, description and the media they appear in; a media tap reports its id
 * and format.
 */
@Composable
fun CharacterScreen(characterId: Int, viewModel: MainViewModel, onBack: () -> Unit, onMediaClick: (Int, String?) -> Unit) {
    // The detail and the loaded flag are both keyed by characterId, so opening another character
    // resets them and the spinner returns.
    val character = remember(characterId) { mutableStateOf<CharacterDetail?>(null) }
    val loaded = remember(characterId) { mutableStateOf(false) }
    LaunchedEffect(characterId) {
        // loaded is set after the fetch whatever it returns, so a null character ends loading
        // without adding any items.
        character.value = viewModel.repository.fetchCharacter(characterId)
        loaded.value = true
    }
    val c = character.value
    // The bar title is the full name, or empty while the name is unknown.
    PersonPage(c?.name, onBack, loaded.value, CharacterStaffScreenSlots.characterShareIcon) {
        if (c != null) {
            // Characters have no occupation line, so null is passed.
            personHeader(c.name, c.image, c.description, null)
            val items = c.media.nodes
            item {
                MediaRow("Appearances") {
                    // No key is given, so the row identifies items by their position.
                    items(
                        items.size,
                        contentType = CharacterStaffItemsContentType(CharacterStaffItemsNoContentType, items),
                    ) { index -> CharacterStaffItemContent(items, onMediaClick)(this, index) }
                }
            }
            // The shared slot lambda is passed as content, so the same instance is used on every
            // recomposition.
            item(content = CharacterStaffScreenSlots.characterBottomSpacer)
        }
    }
}

/**
 * A staff member's page: picture, names, occupations, description and the media they worked on with their
 * role; a media tap reports its id and format.
 */
@Composable
fun StaffScreen(staffId: Int, viewModel: MainViewModel, onBack: () -> Unit, onMediaClick: (Int, String?) -> Unit) {
    val staff = remember(staffId) { mutableStateOf<StaffDetail?>(null) }
    val loaded = remember(staffId) { mutableStateOf(false) }
    LaunchedEffect(staffId) {
        staff.value = viewModel.repository.fetchStaff(staffId)
        loaded.value = true
    }
    val s = staff.value
    PersonPage(s?.name, onBack, loaded.value, CharacterStaffScreenSlots.staffShareIcon) {
        if (s != null) {
            // Occupations are joined with the default ", " separator; an empty list gives an empty
            // string, which personHeader skips.
            personHeader(s.name, s.image, s.description, s.primaryOccupations.joinToString())
            // Staff works come from edges rather than nodes; each edge is drawn by
            // StaffScreenItemContent.
            val items = s.staffMedia.edges
            item {
                MediaRow("Works") {
                    items(
                        items.size,
                        contentType = StaffScreenContentTypeFunction(StaffItemsNoContentType, items),
                    ) { index -> StaffScreenItemContent(items, onMediaClick)(this, index) }
                }
            }
            item(content = CharacterStaffScreenSlots.staffBottomSpacer)
        }
    }
}

@Composable
private fun PersonPage(
    name: DetailedCharacterName?,
    onBack: () -> Unit,
    loaded: Boolean,
    shareIcon: @Composable () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // The context is read during composition so that the click lambda can start the chooser later.
    val context = LocalContext.current
    // The share action sends the full name as plain text through the system chooser; with no name
    // it shares an empty string.
    OverlayPage(
        title = name?.full ?: "",
        onBack = onBack,
        backIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) },
        loaded = loaded,
        actions = {
            IconButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, name?.full.orEmpty())
                context.startActivity(Intent.createChooser(send, null))
            }, content = shareIcon)
        },
    ) {
        // content is a LazyListScope builder, so the screens add list items directly.
        LazyColumn(Modifier.fillMaxSize(), content = content)
    }
}

/**
 * Adds at most two items: the header row always, and the description only when it is not null.
 */
private fun LazyListScope.personHeader(name: DetailedCharacterName?, image: MediaCoverImage?, description: String?, occupations: String?) {
    item {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // aspectRatio(0.75f) makes the 120dp-wide picture 160dp tall.
            Card(Modifier.width(120.dp).aspectRatio(0.75f), shape = RoundedCornerShape(12.dp)) {
                AsyncImage(image?.large, name?.full, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Column {
                Text(name?.full ?: "Unknown", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onBackground)
                // The native name line appears only when a native name exists.
                name?.native?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                occupations?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
    description?.let {
        item {
            // The description is parsed as HTML in compact mode, toString keeps only its text, and
            // trim removes leading and trailing whitespace.
            Text(Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT).toString().trim(), Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
        }
    }
}

@Composable
private fun MediaRow(title: String, content: LazyListScope.() -> Unit) = Column {
    Text(title, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onBackground)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
internal fun ColumnScope.StaffCardContent(media: CharacterAnimeNode) = StaffMediaCover(media)(this)
