package com.example.ui.screens.kiosk

import android.graphics.Bitmap
import android.net.Uri
import androidx.camera.core.Camera
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.stub.CameraStandIn
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the kiosk's QR code from the camera's frames and reports its tokens through [onQrScanned].
 * A code that is not a kiosk link is refused here with a message and never reaches the server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KioskQrScannerScreen(
    isLoading: Boolean,
    errorMessage: String?,
    onQrScanned: (String, String?) -> Unit,
    onBackClick: () -> Unit
) {
    val frame by CameraStandIn.frame.collectAsState()
    // The stand-in camera has no androidx Camera, so this stays null and the torch switch-off on
    // leaving does nothing; a real camera binding sets it.
    val activeCamera = remember { mutableStateOf<Camera?>(null) }
    DisposableEffect(Unit) { TorchOffOnDispose(activeCamera) }

    var scanError by remember { mutableStateOf<String?>(null) }
    var scanAttempt by remember { mutableIntStateOf(0) }
    // Each new frame (or "Scan Again") is decoded once; an unreadable frame leaves the hint up.
    LaunchedEffect(frame, scanAttempt) {
        val current = frame ?: return@LaunchedEffect
        val content = withContext(Dispatchers.Default) { decodeQrFrame(current) } ?: return@LaunchedEffect
        val link = parseKioskLink(content)
        scanError = if (link == null) "This QR code is not a PrintBee kiosk code. Scan the code shown on the kiosk screen." else null
        if (link != null) onQrScanned(link.first, link.second)
    }
    val shownError = scanError ?: errorMessage

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scan Kiosk QR", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBackClick, modifier = Modifier.testTag("kiosk_scanner_back_button")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        containerColor = surfaceBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Camera viewfinder: the current frame, or a placeholder while the camera sees nothing.
            Box(
                modifier = Modifier.size(260.dp).clip(RoundedCornerShape(20.dp)).background(Color(0xFF0F172A)),
                contentAlignment = Alignment.Center
            ) {
                val current = frame
                if (current != null) {
                    Image(current.asImageBitmap(), contentDescription = "Camera view", modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(72.dp), tint = Color.White)
                }
                if (isLoading) CircularProgressIndicator(color = printBeePrimary)
            }
            Text(
                text = if (isLoading) "Connecting to kiosk..." else "Point your camera at the QR code on the kiosk screen",
                color = textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            if (shownError != null) {
                Text(shownError, color = statusError, fontSize = 13.sp, textAlign = TextAlign.Center)
                Button(
                    onClick = { scanError = null; scanAttempt++ },
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary)
                ) { Text("Scan Again", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** Decodes a QR code in [frame] with ZXing; null when the frame holds no readable code. */
internal fun decodeQrFrame(frame: Bitmap): String? {
    val pixels = IntArray(frame.width * frame.height)
    frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))
    return try {
        QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (_: ReaderException) {
        null
    }
}

/**
 * Reads a kiosk link as the deep link handler does: a 64-hex `token` and an optional reservation
 * token `r` (or `reservation_token`), lowercased. The reservation token is dropped when malformed or
 * equal to the token. Anything that is not such a link gives null.
 */
internal fun parseKioskLink(content: String): Pair<String, String?>? {
    val uri = Uri.parse(content.trim())
    if (!uri.isHierarchical) return null
    val tokenRegex = Regex("^[a-f0-9]{64}$")
    val token = uri.getQueryParameter("token")?.trim()?.lowercase() ?: return null
    if (!tokenRegex.matches(token)) return null
    val reservation = (uri.getQueryParameter("r") ?: uri.getQueryParameter("reservation_token"))?.trim()?.lowercase() ?: ""
    return token to reservation.takeIf { tokenRegex.matches(it) && it != token }
}
