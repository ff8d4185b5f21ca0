/*
 * Hands the fullscreen flag and activity straight to applyFullscreenWindow, adding no logic.
 */
package com.lanvilix.tensei.ui.screens.player

import android.app.Activity

internal suspend fun playerScreenFullscreenEffect(isFullscreen: Boolean, activity: Activity) {
            applyFullscreenWindow(activity, isFullscreen)
        }
