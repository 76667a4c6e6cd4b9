package com.example.ui.screens.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.KioskInfo
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.statusSuccessDark
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Shows the kiosk the scanned code connected to; proceeding goes on to give a print code there.
 * The tokens are shown shortened, only so the user can match the session with the kiosk screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KioskConnectedScreen(
    kiosk: KioskInfo,
    qrToken: String,
    reservationToken: String,
    onProceedClick: () -> Unit,
    onBackClick: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kiosk Connected", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        containerColor = surfaceBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFDCFCE7)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(40.dp), tint = statusSuccessDark)
            }
            Text("Connected to ${kiosk.displayName}", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = surfaceWhite),
                border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    kiosk.location?.takeIf { it.isNotBlank() }?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
                    kiosk.campus?.takeIf { it.isNotBlank() }?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
                    Text("Status: ${if (kiosk.isOnline == false) "Offline" else (kiosk.status ?: "ready").uppercase()}", color = textPrimary, fontSize = 13.sp)
                    Text("Session: ${qrToken.take(8)}…", color = textSecondary, fontSize = 12.sp)
                    if (reservationToken.isNotBlank()) {
                        Text("Reservation: ${reservationToken.take(8)}…", color = textSecondary, fontSize = 12.sp)
                    }
                }
            }
            Button(
                onClick = onProceedClick,
                modifier = Modifier.fillMaxWidth().height(50.dp).testTag("kiosk_proceed_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary)
            ) { Text("Print with Code", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
            TextButton(onClick = onBackClick) { Text("Cancel", color = textSecondary) }
        }
    }
}
