/*
 * Picks one print job and shows its code as large text and as a QR drawing, or else one fallback
 * state with its matching action. The job is chosen once per composition from activeJob or
 * printJobs. A single when then picks, in this priority, the code view, the sign-in prompt, a
 * spinner, the error with retry, or the empty message. Every state without a code except sign-in
 * also gets an upload action, and Back to Home is always shown. The QR matrix comes from
 * QrCodeGenerator and is cached per code.
 */
package com.example.ui.screens.print

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PrintJob
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusError
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.util.QrCodeGenerator

/**
 * Shows the active job's print code as digits and as a QR code. Without an active job, the first
 * ready job of printJobs is shown; an active job with no code yet, or no job, shows the loading,
 * sign-in, error or empty state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintCodeScreen(
    activeJob: PrintJob?,
    printJobs: List<PrintJob>,
    isLoading: Boolean,
    error: String?,
    isAuthError: Boolean,
    onRetry: () -> Unit,
    onUploadClick: () -> Unit,
    onContinue: () -> Unit,
    onBackHome: () -> Unit,
    onBack: () -> Unit
) {
    // If activeJob is set but its code is blank, the result is null and printJobs is not searched,
    // so an older ready job never stands in for it. With no activeJob, the first ready job in list
    // order wins.
    val job = if (activeJob != null) activeJob.takeIf { it.printCode.isNotBlank() } else printJobs.firstOrNull { it.isReadyToPrint }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Print Code", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Go Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceWhite)
            )
        },
        containerColor = SurfaceWhite
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // A job with a code wins even when isAuthError, isLoading or error are also set. An
            // auth error hides both the spinner and the plain error.
            when {
                job != null -> {
                    Text("Show this code at any PrintBee kiosk", color = TextSecondary, fontSize = 14.sp)
                    PrintCodeQr(job.printCode)
                    Text(
                        job.printCode,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp,
                        color = TextPrimary,
                        modifier = Modifier.testTag("print_code_text")
                    )
                    Text(job.displayFileName, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, color = TextPrimary)
                    // The + takes the if expression as its right operand, so copies of 1 ends in
                    // "1 copy" and copies of 2 ends in "2 copies".
                    Text(
                        "${job.effectivePages} pages · ${job.displayMode} · ${job.displaySides} · ${job.copies} " +
                            if (job.copies == 1) "copy" else "copies",
                        color = TextSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
                isAuthError -> {
                    Text(
                        "Your session has expired. Log in again to see your print codes.",
                        color = StatusError,
                        textAlign = TextAlign.Center
                    )
                    // Login goes through onContinue, and this state offers no retry.
                    PrimaryAction("Log In", onContinue)
                }
                isLoading -> {
                    CircularProgressIndicator(color = PrintBeePrimary)
                    Text("Loading your print code…", color = TextSecondary)
                }
                // Reached only when there is no job, no auth error and no loading. The error text
                // is shown exactly as given.
                error != null -> {
                    Text(error, color = StatusError, textAlign = TextAlign.Center, modifier = Modifier.testTag("print_code_error"))
                    PrimaryAction("Retry", onRetry)
                }
                else -> {
                    Text("No active print code", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = TextPrimary)
                    Text("Upload and pay for a document to get a print code.", color = TextSecondary, textAlign = TextAlign.Center)
                }
            }

            // The upload action also appears under the spinner and under the error, because only a
            // found job or an auth error suppresses it.
            if (job == null && !isAuthError) {
                PrimaryAction("Upload a Document", onUploadClick)
            }
            // Back to Home is present in every state, including while loading.
            OutlinedButton(
                onClick = onBackHome,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("Back to Home", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * A shared full-width filled button, used by the login, retry and upload actions so they match in
 * size and color.
 */
@Composable
private fun PrimaryAction(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary)
    ) {
        Text(label, color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws the code's 21x21 QR matrix with a four-module quiet zone on white.
 */
@Composable
private fun PrintCodeQr(code: String) {
    // Keyed on code, so the matrix is encoded again only when the code changes, not on every
    // recomposition.
    val matrix = remember(code) { QrCodeGenerator.encodeNumeric8(code) }
    Canvas(
        modifier = Modifier
            .size(220.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .testTag("print_code_qr")
            .semantics { contentDescription = "QR code for print code $code" }
    ) {
        // The quiet-zone width in modules on each side. Nothing is drawn there, so the white
        // background shows through.
        val quiet = 4
        // The smaller side is divided by the matrix width plus both quiet zones. A 21-row matrix
        // gives 29 modules, so a 220dp canvas has cells of about 7.6dp. Using the smaller side
        // keeps every module inside the canvas.
        val cell = size.minDimension / (matrix.size + 2 * quiet)
        // Only set modules are drawn in black, and unset ones leave the white background. Each
        // position is offset by quiet, so module (0,0) starts four cells in from the top-left
        // corner.
        for (row in matrix.indices) {
            for (col in matrix[row].indices) {
                if (matrix[row][col]) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset((col + quiet) * cell, (row + quiet) * cell),
                        size = Size(cell, cell)
                    )
                }
            }
        }
    }
}
