/*
 * Shows a bookmark icon that scales and fades between a filled and an outlined image whenever
 * hasStatus changes, and can be passed as a composable lambda.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.animation.AnimatedContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class BookmarkIcon(private val hasStatus: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val bookmarkTransform = remember {
            BookmarkTransform
        }
        // AnimatedContent keys on hasStatus: true draws Icons.Filled.Bookmark, false the outlined
        // border, with no accessibility label.
        AnimatedContent(
            targetState = hasStatus,
            transitionSpec = bookmarkTransform,
            label = "mangaBookmarkIcon"
        ) { bookmarked ->
            Icon(
                imageVector = if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = null
            )
        }
    }
}
