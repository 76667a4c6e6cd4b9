/*
 * Stand-in for the device camera. The app runs here without a camera (Robolectric is the host), so
 * this object is what the kiosk QR scanner "sees": a test or the start command puts a frame here,
 * for instance an image of a kiosk's QR code, and the scanner decodes it as it would a camera frame.
 */
package com.example.stub

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CameraStandIn {
    private val _frame = MutableStateFlow<Bitmap?>(null)

    /** The frame the camera currently sees; null while it sees nothing. */
    val frame: StateFlow<Bitmap?> = _frame.asStateFlow()

    /** Puts [bitmap] in front of the camera; null takes it away. */
    fun show(bitmap: Bitmap?) {
        _frame.value = bitmap
    }
}
