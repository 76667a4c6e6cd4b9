/*
 * Shows the final confirmation before a kiosk print: a top bar with a back arrow, a card for the
 * kiosk, a card with the print code and job details when a job is present, an optional error line,
 * and Confirm and Cancel buttons. The screen holds no state of its own. The job, loading flag and
 * error all come in as parameters, and taps go out through onConfirm and onCancel, so the caller
 * runs the request and recomposes the screen with new isLoading and error values. The back arrow
 * and Cancel both call onCancel, and ConfirmCard gives each section the same bordered white card.
 */
package com.example.ui.screens.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.KioskInfo
import com.example.data.model.PrintJob
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.statusSuccessDark
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Built once at file level, so TopAppBar gets the same lambda reference on every recomposition;
 * the two lambdas below work the same way.
 */
private val confirmKioskTitle: @Composable () -> Unit =
    { Text("Confirm Kiosk Printing", fontWeight = FontWeight.Bold, fontSize = 18.sp) }

private val kioskBackIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary) }

private val onlineStatusText: @Composable () -> Unit =
    { Text("ONLINE", color = statusSuccessDark, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)) }

/**
 * Last check before the kiosk prints: the kiosk, the job (when one is active) and its print code.
 * Confirm stays disabled while the request runs, so a second tap cannot send it again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfirmKioskPrintScreen(
    job: PrintJob?,
    kiosk: KioskInfo,
    printCode: String,
    isLoading: Boolean,
    error: String?,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = confirmKioskTitle,
                navigationIcon = { IconButton(onClick = onCancel, content = kioskBackIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        containerColor = surfaceBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            ConfirmCard {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(kiosk.displayName, modifier = Modifier.weight(1f), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The badge is hidden only when isOnline equals false; any other value,
                    // including null if the property allows it, shows ONLINE.
                    if (kiosk.isOnline != false) {
                        Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFDCFCE7), content = onlineStatusText)
                    }
                }
                // The location line appears only when location is non-null and has a
                // non-whitespace character; for example, "  " is dropped just like null.
                kiosk.location?.takeIf { it.isNotBlank() }?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
            }
            ConfirmCard {
                // The print code is always shown, even when job is null and the job lines below
                // are skipped.
                Text("Print Code: $printCode", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (job != null) {
                    Text(job.displayFileName, color = textPrimary, fontSize = 14.sp)
                    // Picks the plural by exact match on 1: copies 1 gives "1 copy", copies 2
                    // gives "2 copies", and copies 0 gives "0 copies".
                    Text(
                        "${job.effectivePages} page(s) • ${job.copies} cop${if (job.copies == 1) "y" else "ies"} • ${job.displayMode} • ${job.displaySides} • ${job.paperSize}",
                        color = textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
            // The error sits directly above the buttons and renders only when the caller passes a
            // non-null message.
            if (error != null) Text(error, color = statusError, fontSize = 13.sp)
            // The button is disabled while isLoading is true, so repeated taps cannot call
            // onConfirm again until the caller clears the flag.
            Button(
                onClick = onConfirm,
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(50.dp).testTag("kiosk_confirm_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary)
            ) {
                // A spinner replaces the label while loading, and the button keeps its fixed 50dp
                // height.
                if (isLoading) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                else Text("Confirm & Print", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            // Cancel is disabled during loading like Confirm, but the top-bar back arrow has no
            // enabled flag and can still call onCancel.
            OutlinedButton(
                onClick = onCancel,
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp)
            ) { Text("Cancel", color = textSecondary) }
        }
    }
}

/**
 * Wraps content in a full-width rounded white card, and each section of the screen uses it for
 * matching styling.
 */
@Composable
private fun ConfirmCard(content: @Composable () -> Unit) {
    // The border is the default outlined card border copied with only its brush swapped for
    // surfaceBorder, so it keeps the default width.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
    ) {
        // Children stack in a Column with 18dp inner padding and 6dp between items.
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}
