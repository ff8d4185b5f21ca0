package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.update.GitHubRelease
import com.lanvilix.tensei.update.UpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The load runs in the caller's scope, so cancelling that scope also cancels the load.
 */
private fun launchHomeLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, id: Int) {
    scope.launch { loadHomeItem(model, id, context, navState) }
}

