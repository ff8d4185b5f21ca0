/*
 * Shows a one-time long toast saying the requested audio category was unavailable and the other
 * one is playing instead.
 */
package com.lanvilix.tensei.ui.screens.player

import com.lanvilix.tensei.util.longToast

suspend fun showFallbackStreamToast(
    isFallbackStream: Boolean,
    videoUrl: String,
    requestedCategory: String,
    context: android.content.Context,
    hasShownFallbackToast: androidx.compose.runtime.MutableState<Boolean>
) {
    if (isFallbackStream && !hasShownFallbackToast.value && videoUrl.isNotEmpty()) {
        // Set before showing the toast so that later calls skip it.
        hasShownFallbackToast.value = true
        val message = if (requestedCategory == "dub") {
            "Dub not available, playing sub"
        } else {
            "Sub not available, playing dub"
        }
        context.longToast(message)
    }
}
