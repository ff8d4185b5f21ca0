/*
 * Provides the full-screen character and staff grids and the page frame they share. Each screen
 * holds a nullable list in state, keyed by media id, and fetches it through the view model's
 * repository. It passes list != null as the loaded flag, so OverlayPage shows a spinner until the
 * fetch finishes and then shows the grid. A null result becomes an empty list, which gives an
 * empty grid rather than an endless spinner. Grid items get their keys, spans and content types
 * from mapper objects built over the same list.
 */
package com.lanvilix.tensei.ui.screens.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.CharacterData
import com.lanvilix.tensei.data.models.StaffData

/**
 * Each screen passes one of these lambdas, so it hands the same object to OverlayPage on every
 * recomposition.
 */
internal object AllCastStaffScreenSlots {
    /**
     * Both lambdas draw the same white 24dp back arrow with the "Back" description.
     */
    internal var castBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
        /**
         * Private setter: code outside this object can read the lambda but never replace it.
         */
        private set

    internal var staffBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
        private set
}

/**
 * A full-screen page under a bar with a back arrow, a title and [actions]; shows a spinner until [loaded].
 */
@Composable
fun OverlayPage(
    title: String,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    loaded: Boolean,
    actions: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The page paints the theme background over its whole area, covering whatever lies beneath.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The top bar is black with white text, whatever the theme.
        Row(Modifier.fillMaxWidth().background(Color.Black).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backIcon)
            // weight(1f) gives the title all the width left by the back button and the actions,
            // and the single ellipsized line keeps a long title from pushing the actions off.
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            actions()
        }
        // Until loaded is true, the content lambda is never called, so it can rely on loaded data.
        if (loaded) content() else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}

/**
 * Every character of an anime in a grid; a tap opens the character.
 */
@Composable
fun AllCastScreen(mediaId: Int, mediaTitle: String, viewModel: MainViewModel, onBack: () -> Unit, onCharacterClick: (Int) -> Unit) {
    // State is remembered per mediaId: a new id resets it to null, which brings the spinner back
    // until the new fetch finishes.
    val characters = remember(mediaId) { mutableStateOf<List<CharacterData>?>(null) }
    // A null result becomes an empty list, so loaded still turns true.
    LaunchedEffect(mediaId) { characters.value = viewModel.repository.fetchAllCharacters(mediaId).orEmpty() }
    OverlayPage("$mediaTitle · Characters", onBack, AllCastStaffScreenSlots.castBackIcon, characters.value != null) {
        val items = characters.value.orEmpty()
        // The item content is built over the same list the key and type mappers read, so an index
        // refers to the same character everywhere.
        val gridItem = AllCastScreenGridItem(items, onCharacterClick)
        CardGrid {
            items(
                items.size,
                key = AllCastScreenKeyMapper({ it.id }, items),
                span = AllCastScreenSpanMapper({ GridItemSpan(1) }, items),
                contentType = AllCastScreenTypeMapper(NullContentType, items),
            ) { index -> with(gridItem) { Content(index) } }
        }
    }
}

/**
 * Every staff member of an anime in a grid with their first occupation; a tap opens the staff page.
 */
@Composable
fun AllStaffScreen(mediaId: Int, mediaTitle: String, viewModel: MainViewModel, onBack: () -> Unit, onStaffClick: (Int) -> Unit) {
    val staff = remember(mediaId) { mutableStateOf<List<StaffData>?>(null) }
    LaunchedEffect(mediaId) { staff.value = viewModel.repository.fetchAllStaff(mediaId).orEmpty() }
    OverlayPage("$mediaTitle · Staff", onBack, AllCastStaffScreenSlots.staffBackIcon, staff.value != null) {
        val items = staff.value.orEmpty()
        // Each click builds an AllStaffScreenOnClick from the callback and the clicked value and
        // invokes it at once.
        val staffItem = AllStaffItemContent(items) { AllStaffScreenOnClick(onStaffClick, it)() }
        CardGrid {
            items(
                items.size,
                key = AllStaffScreenKeyMapper({ it.id }, items),
                span = AllStaffItemSpan({ GridItemSpan(1) }, items),
                contentType = AllStaffItemContentType(NullContentType, items),
            ) { index -> staffItem(this, index) }
        }
    }
}

/** The grid of portrait cards the "View All" pages use. */
@Composable
fun CardGrid(content: LazyGridScope.() -> Unit) = LazyVerticalGrid(
    columns = GridCells.Adaptive(110.dp),
    contentPadding = PaddingValues(12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    content = content,
)

/**
 * Calls Content on an AllStaffScreenCardImage built for this staff member, inside the caller's
 * ColumnScope.
 */
@Composable
internal fun ColumnScope.AllStaffCardContent(staff: StaffData) = with(AllStaffScreenCardImage(staff)) { Content() }
