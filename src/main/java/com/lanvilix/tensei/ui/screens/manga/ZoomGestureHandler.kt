/*
 * Handles pinch and pan on a page as a Compose pointer handler, writing scale and offsets into
 * MutableState the caller supplies and reads. Each gesture loops over pointer events until every
 * finger lifts. Two fingers, or a drag over 8 px while the scale is above 1.01, run the
 * zoom-and-pan path. Other one-finger moves are left unconsumed and only classified as vertical or
 * not. When the gesture ends, the state is reset, animated by ResetZoomAnimation, animated to
 * MAX_ZOOM, or left as is.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

@Suppress("MagicNumber")
internal class ZoomGestureHandler(
    private val coroutineScope: CoroutineScope,
    private val scale: MutableState<Float>,
    private val layoutSize: MutableState<Size>,
    private val animatedJob: MutableState<Job?>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
    private val lastGestureWasVertical: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Setting requireUnconsumed to false lets the gesture start even if another handler
            // already consumed the down event.
            awaitFirstDown(requireUnconsumed = false)
            var multiFinger = false
            // The flag below is set from total absolute pan, not from finger count, and stays set
            // for the rest of the gesture.
            var accumulatedPan = 0f
            var accumulatedX = 0f
            var accumulatedY = 0f

            do {
                val event = awaitPointerEvent()
                // Lifted pointers still appear in changes, so only pressed ones are counted.
                val fingers = event.changes.count { it.pressed }
                val pan = event.calculatePan()
                accumulatedX += abs(pan.x)
                accumulatedY += abs(pan.y)
                accumulatedPan += abs(pan.x) + abs(pan.y)
                // Example: pans of 3, 3 and 3 px sum to 9, so the flag turns on at the third
                // event.
                if (accumulatedPan > 8f) multiFinger = true

                // Unzoomed one-finger drags skip this block and stay unconsumed, so an enclosing
                // scroller can still receive them.
                if (fingers >= 2 || (scale.value > 1.01f && multiFinger)) {
                    // While isReady is false, events are consumed and skipped so no transform is
                    // built from that layout size.
                    if (!isReady(layoutSize)) { event.changes.forEach { it.consume() }; continue }
                    cancelRunningAnimation(animatedJob)
                    val zoom = event.calculateZoom()
                    val centroid = event.calculateCentroid()

                    // NaN or infinite coordinates fail the check, because abs(NaN) <= MAX_VALUE is
                    // false, and NO_FOCAL is used instead.
                    val safeCentroid = centroid.takeIf { abs(it.x) <= Float.MAX_VALUE && abs(it.y) <= Float.MAX_VALUE } ?: NO_FOCAL
                    // NaN, infinite, zero or negative zoom becomes 1, leaving the scale unchanged.
                    val safeZoom = if (zoom.isFinite() && zoom > 0f) zoom else 1f
                    val oldScale = scale.value
                    // Example: oldScale 2 with zoom 1.5 gives 3, which is then kept within
                    // MIN_ZOOM..MAX_ZOOM.
                    val newScale = (oldScale * safeZoom).coerceIn(MIN_ZOOM, MAX_ZOOM)

                    // Keep the point under the fingers fixed during pinch.
                    val adjusted = focalAdjust(layoutSize, safeCentroid, oldScale, newScale, Offset(offsetX.value, offsetY.value))
                    // Non-finite pan components add nothing to the offset.
                    val safePan = Offset(
                        if (abs(pan.x) <= Float.MAX_VALUE) pan.x else 0f,
                        if (abs(pan.y) <= Float.MAX_VALUE) pan.y else 0f
                    )
                    val raw = Offset(adjusted.x + safePan.x, adjusted.y + safePan.y)
                    // Clamping uses newScale, so the offsets match the scale written next.
                    val clamped = clampOffset(layoutSize, raw.x, raw.y, newScale)
                    scale.value = newScale
                    offsetX.value = clamped.first
                    offsetY.value = clamped.second
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })

            if (!multiFinger) {
                // Example: X 10 and Y 20 gives 20 > 15, so the gesture counts as vertical.
                lastGestureWasVertical.value = accumulatedY > accumulatedX * 1.5f
            }
            val s = scale.value; val ox = offsetX.value; val oy = offsetY.value
            val safe = s.isFinite() && ox.isFinite() && oy.isFinite()
            // Non-finite values are reset at once, with no animation.
            if (!safe) {
                resetTransform(animatedJob, scale, offsetX, offsetY)
            } else if (s <= 1.01f) {
                // The job is stored so the next pinch can pass it to cancelRunningAnimation.
                animatedJob.value = coroutineScope.launch {
                    ResetZoomAnimation(s, ox, oy, scale, offsetX, offsetY)()
                }
            } else if (s >= 4.99f) {
                val clamped = clampOffset(layoutSize, ox, oy, MAX_ZOOM)
                animatedJob.value = coroutineScope.launch {
                    animate(0f, 1f, animationSpec = tween(ANIM_DURATION_MS)) { fraction, _ ->
                        scale.value = s + (MAX_ZOOM - s) * fraction
                        offsetX.value = ox + (clamped.first - ox) * fraction
                        offsetY.value = oy + (clamped.second - oy) * fraction
                    }
                }
            }
        }
    }
}
