package com.example.ui.screens.kiosk

import androidx.camera.core.Camera
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Switches the torch off on the active camera when the scanner leaves composition.
class TorchOffOnDispose(
    private val activeCameraState: MutableState<Camera?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null camera skips the call, and any exception is swallowed so disposal never fails.
        try { activeCameraState.value?.cameraControl?.enableTorch(false) } catch (_: Exception) {}
    }
}
