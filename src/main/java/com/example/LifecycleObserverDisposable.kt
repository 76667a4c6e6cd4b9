package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Result for a DisposableEffect that removes the [androidx.lifecycle.LifecycleEventObserver]
 * from [lifecycleOwner]'s lifecycle when the effect is disposed.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer when the effect is disposed, so it stops receiving lifecycle events
     * from this owner.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
