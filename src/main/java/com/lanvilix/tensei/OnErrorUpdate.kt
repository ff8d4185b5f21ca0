package com.lanvilix.tensei

import androidx.compose.runtime.MutableState

/**
 * Helper function for updating error state.
 * Stores the error message and clears the loading flag.
 */
internal suspend fun onErrorUpdate(
    message: String,
    streamErrorState: MutableState<String?>,
    isLoadingStreamState: MutableState<Boolean>
) {
    // The error is set before loading clears, so observers see it once loading turns false.
    streamErrorState.value = message
    isLoadingStreamState.value = false
}
