/*
 * Wraps a fixed progress ratio as a zero-argument provider that returns it.
 */
package com.lanvilix.tensei.ui.screens.downloads

class ProgressRatioProvider(private val progressRatio: Float) : Function0<Float> {
    override operator fun invoke(): Float {
        return progressRatio
    }
}
