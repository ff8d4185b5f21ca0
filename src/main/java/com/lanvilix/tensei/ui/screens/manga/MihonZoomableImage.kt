/*
 * Shows a remote image through Coil, with memory and disk caching turned off, and applies a zoom
 * scale and pan offset to it through a graphics layer. Scale, the two offsets, the measured layout
 * size, a zoom flag and the holder of the running animation job are each kept in remembered state
 * and handed to the gesture handlers, the double-tap animation and the helpers here, so they all
 * read and write one transform. The top-level helpers keep that transform in range: pan is bounded
 * by how far the scaled image overhangs the layout, and a running animation is cancelled before
 * another change starts. The size stays zero until the first layout pass, so code that needs it
 * checks isReady first.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.toSize
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

internal const val ANIM_DURATION_MS = 220

internal const val MIN_ZOOM = 1f

/**
 * Cancels any job in the holder and empties it, so later checks see no animation running; with an
 * empty holder it does nothing.
 */
internal fun cancelRunningAnimation(state: MutableState<Job?>) {
    state.value?.cancel()
    state.value = null
}

/**
 * True only when both dimensions are positive numbers; the initial Size.Zero fails, so callers
 * skip work until onSizeChanged has reported a measurement.
 */
internal fun isReady(state: MutableState<Size>): Boolean =
    !state.value.width.isNaN() &&
        !state.value.height.isNaN() &&
        state.value.width > 0f &&
        state.value.height > 0f

/**
 * Scaling about the centre grows each side by size * (scale - 1) / 2, which is how far the content
 * may move on each axis. For a 400 x 600 layout at scale 2 that is 200 horizontally and 300
 * vertically; at scale 1 or below, or before measurement, no pan is allowed.
 */
private fun panBounds(state: MutableState<Size>, scale: Float): Pair<Float, Float> {
    if (scale <= 1f || !isReady(state)) return 0f to 0f
    val scaledWidth = state.value.width * (scale - 1f) / 2f
    val scaledHeight = state.value.height * (scale - 1f) / 2f
    return scaledWidth.coerceAtLeast(0f) to scaledHeight.coerceAtLeast(0f)
}

/**
 * Keeps the offset inside the symmetric range from panBounds, so at scale 1 both axes collapse to
 * 0 and the image sits centred.
 */
internal fun clampOffset(
    state: MutableState<Size>,
    x: Float,
    y: Float,
    scale: Float,
): Pair<Float, Float> {
    val (minX, minY) = panBounds(state, scale)
    return x.coerceIn(-minX, minX) to y.coerceIn(-minY, minY)
}

// Shifts the offset so the focal point stays in place while the scale changes around the layout center.
internal fun focalAdjust(
    state: MutableState<Size>,
    focal: Offset,
    oldScale: Float,
    newScale: Float,
    offset: Offset,
): Offset {
    // Any NaN input returns the offset unchanged instead of spreading NaN into the stored
    // transform.
    if (
        focal.x.isNaN() ||
        focal.y.isNaN() ||
        oldScale.isNaN() ||
        newScale.isNaN() ||
        offset.x.isNaN() ||
        offset.y.isNaN()
    ) {
        return offset
    }
    // The offset moves by the focal point's distance from the layout centre times the scale drop.
    // On a 400 x 600 layout, a focal point at (300, 300) going from scale 1 to 2 gives (100, 0) *
    // -1, so the offset shifts by (-100, 0); the result is not clamped here.
    val size = Offset(state.value.width / 2f, state.value.height / 2f)
    val diff = (focal - size) * (oldScale - newScale)
    return Offset(offset.x + diff.x, offset.y + diff.y)
}

internal fun resetTransform(
    animatedJob: MutableState<Job?>,
    scale: MutableState<Float>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
) {
    // The animation is stopped first so it is no longer running when the values go back to
    // unzoomed and centred.
    cancelRunningAnimation(animatedJob)
    scale.value = MIN_ZOOM
    offsetX.value = 0f
    offsetY.value = 0f
}

@Composable
fun MihonZoomableImage(
    imageUrl: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    fillWidth: Boolean = false,
    onSingleTap: ((Offset) -> Unit)? = null,
    gesturesEnabled: Boolean = true,
    onZoomChanged: ((Boolean) -> Unit)? = null,
    doubleTapTrigger: Int = 0,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The request is rebuilt only when the URL changes; with both policies disabled, Coil neither
    // reads nor writes its memory or disk cache for this image.
    val request = remember(imageUrl) {
        ImageRequest.Builder(context)
            .data(imageUrl)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .diskCachePolicy(CachePolicy.DISABLED)
            .build()
    }

    val scale = remember { mutableStateOf(1f) }
    val offsetX = remember { mutableStateOf(0f) }
    val offsetY = remember { mutableStateOf(0f) }
    val animatedJob = remember { mutableStateOf<Job?>(null) }
    val layoutSize = remember { mutableStateOf(Size.Zero) }
    val isZoomed = remember { mutableStateOf(false) }

    // Restarts whenever the callback instance changes; the 1.01 threshold with
    // distinctUntilChanged hands the collector a value only when the zoomed state flips, not on
    // every scale change.
    LaunchedEffect(onZoomChanged) {
        snapshotFlow { scale.value > 1.01f }
            .distinctUntilChanged()
            .collect(ZoomChangedCollector(onZoomChanged))
    }

    LaunchedEffect(doubleTapTrigger) {
        // Each new trigger value acts as one double tap; 0, the default, is ignored, and a trigger
        // arriving before the first measurement is dropped, not queued.
        if (doubleTapTrigger == 0) return@LaunchedEffect
        if (!isReady(layoutSize)) return@LaunchedEffect
        cancelRunningAnimation(animatedJob)
        // The animation runs in the composition scope and is kept in the job holder, so gestures
        // and later triggers can cancel it.
        // Toggles like a double tap on the image: zooms in around the centre, or back out when zoomed.
        animatedJob.value = scope.launch {
            DoubleTapZoomAnimation(scale, offsetX, offsetY, layoutSize)()
        }
    }

    // Tap handling is attached in every case and zoom gestures only when gesturesEnabled is true;
    // both handlers get the same state objects, so gestures and the double-tap trigger act on one
    // transform.
    val mainModifier = modifier
        .clipToBounds()
        .onSizeChanged { layoutSize.value = it.toSize() }
        .pointerInput(
            Unit,
            remember(scope, onSingleTap) {
                TapGestureHandler(
                    scope,
                    layoutSize,
                    animatedJob,
                    scale,
                    offsetX,
                    offsetY,
                    onSingleTap,
                    isZoomed,
                )
            },
        )
        .then(
            if (gesturesEnabled) {
                Modifier.pointerInput(
                    Unit,
                    remember(scope) {
                        ZoomGestureHandler(
                            scope,
                            scale,
                            layoutSize,
                            animatedJob,
                            offsetX,
                            offsetY,
                            isZoomed,
                        )
                    },
                )
            } else {
                Modifier
            }
        )

    val contentScale = if (fillWidth) ContentScale.FillWidth else ContentScale.Fit

    // With fillWidth the image spans the width and sits at the top of the box; otherwise it fills
    // the box and Fit centres it inside.
    Box(modifier = mainModifier, contentAlignment = Alignment.TopStart) {
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = Modifier
                .then(
                    if (fillWidth) Modifier.fillMaxWidth()
                    else Modifier.fillMaxSize(),
                )
                .graphicsLayer {
                    val currentScale = scale.value
                    val currentOffsetX = offsetX.value
                    val currentOffsetY = offsetY.value
                    
                    // Only finite values with a positive scale are applied; otherwise the layer
                    // properties are left unset for that frame.
                    if (!currentScale.isNaN() && !currentScale.isInfinite() && currentScale > 0f &&
                        !currentOffsetX.isNaN() && !currentOffsetX.isInfinite() &&
                        !currentOffsetY.isNaN() && !currentOffsetY.isInfinite()
                    ) {
                        scaleX = currentScale
                        scaleY = currentScale
                        translationX = currentOffsetX
                        translationY = currentOffsetY
                    }
                },
            alignment = Alignment.Center,
            contentScale = contentScale,
        )
    }
}

internal const val MAX_ZOOM = 5f
internal const val DOUBLE_TAP_ZOOM = 2f
internal val NO_FOCAL = Offset.Zero
