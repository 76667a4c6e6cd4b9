package com.example

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Result for a DisposableEffect that removes the [androidx.lifecycle.LifecycleEventObserver]
 * from the process [LifecycleOwner] when the effect is disposed.
 */
internal class ProcessLifecycleObserverDisposable(
    private val processOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer from the process lifecycle on dispose, so it no longer receives
     * app-wide events after the effect is gone.
     */
    override fun dispose() = processOwner.lifecycle.removeObserver(lifecycleObserver)
}
