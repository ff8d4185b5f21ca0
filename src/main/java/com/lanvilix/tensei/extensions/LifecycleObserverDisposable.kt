package com.lanvilix.tensei.extensions

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Disposable effect result that removes a lifecycle observer.
 *
 * @param lifecycleOwner The lifecycle owner to remove the observer from.
 * @param observer The lifecycle observer to remove.
 */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change, so the observer gets no
        // later lifecycle events.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
