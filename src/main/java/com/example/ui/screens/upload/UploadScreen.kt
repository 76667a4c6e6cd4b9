/*
 * Drives one upload. The picker result is turned into a display name and MIME type and passed to
 * onUploadDocument. From then on the screen only redraws from what the caller feeds back through
 * isLoading, errorMsg, uploadProgress and currentDoc. The scrolling body stacks the picker area, a
 * progress block while the stage is not idle, a card for the current document, an error line and a
 * Continue button. The browse button and the card's edit icon launch the same picker, and all
 * three buttons are disabled while isLoading is true, so a new pick cannot start during an upload.
 */
package com.example.ui.screens.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PrintJob
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.PrintBeePrimaryLight
import com.example.ui.theme.StatusError
import com.example.ui.theme.StatusSuccessDark
import com.example.ui.theme.SurfaceBackground
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.UploadProgressState
import com.example.ui.viewmodel.UploadStage
import com.example.ui.viewmodel.UploadedDocument

/**
 * Picks a PDF or image through the system document picker and hands it to onUploadDocument with
 * the name and type the ContentResolver gives. Progress and the uploaded document come back
 * through the parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadScreen(
    currentDoc: UploadedDocument?,
    isLoading: Boolean,
    errorMsg: String?,
    uploadProgress: UploadProgressState,
    onUploadDocument: (context: Context, uri: Uri, fileName: String, mimeType: String, onDone: (PrintJob) -> Unit) -> Unit,
    onNext: () -> Unit,
    onBack: () -> Unit
) {
    // The context is captured in composition and used later in the picker callback, both for the
    // ContentResolver and for the upload call.
    val context = LocalContext.current
    // OpenDocument takes an array of MIME types and returns the chosen document's Uri, or null on
    // cancel.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A cancelled picker gives null and leaves the screen as it was.
        if (uri != null) {
            val resolver = context.contentResolver
            // The name comes from the provider's display name column. If the query gives no cursor
            // or no row, the Uri's last path segment is used, and failing that the literal
            // "document". use closes the cursor on every path.
            val fileName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: uri.lastPathSegment
                ?: "document"
            // When the provider reports no type, the generic binary type is passed, so the
            // callback always receives a non-null string.
            val mimeType = resolver.getType(uri) ?: "application/octet-stream"
            onUploadDocument(context, uri, fileName, mimeType) { }
        }
    }
    // The filter allows PDFs and images of any subtype, matching the hint text in the picker area.
    val pickDocument = { picker.launch(arrayOf("application/pdf", "image/*")) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsUploadScreen.title,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsUploadScreen.backIcon)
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
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // 1. Picker area
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, SurfaceBorder, RoundedCornerShape(16.dp))
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Default.UploadFile, contentDescription = null, tint = PrintBeePrimary, modifier = Modifier.size(44.dp))
                Spacer(Modifier.height(10.dp))
                Text("Select a document to print", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = TextPrimary)
                Text("PDF or image files", color = TextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(14.dp))
                OutlinedButton(
                    onClick = pickDocument,
                    enabled = !isLoading,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.testTag("upload_browse_button"),
                    content = ComposableSingletonsUploadScreen.browseFilesButtonContent
                )
            }

            // 2. Progress of the current upload
            if (uploadProgress.stage != UploadStage.IDLE) {
                // The when must name every stage to be used as a value, but the idle branch is
                // never reached because of the check above. The percentage truncates: a fraction
                // of 0.456 gives 45.6, toInt gives 45, and the text reads "Uploading… 45%".
                val stageText = when (uploadProgress.stage) {
                    UploadStage.PREPARING -> "Preparing upload…"
                    UploadStage.UPLOADING -> "Uploading… ${(uploadProgress.progressFraction * 100).toInt()}%"
                    UploadStage.PROCESSING -> "Processing document…"
                    UploadStage.COMPLETE -> "Upload complete"
                    UploadStage.ERROR -> "Upload failed"
                    UploadStage.IDLE -> ""
                }
                Column(modifier = Modifier.testTag("upload_progress")) {
                    // Finished and failed stages get the success and error colours; every
                    // in-progress stage uses the normal text colour.
                    Text(
                        stageText,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                        color = when (uploadProgress.stage) {
                            UploadStage.COMPLETE -> StatusSuccessDark
                            UploadStage.ERROR -> StatusError
                            else -> TextPrimary
                        }
                    )
                    // A blank file name is skipped so no empty line is drawn, and maxLines keeps a
                    // long name to one line.
                    if (uploadProgress.fileName.isNotBlank()) {
                        Text(uploadProgress.fileName, color = TextSecondary, fontSize = 12.sp, maxLines = 1)
                    }
                    // Uploading shows a determinate bar fed by the same fraction as the percent
                    // text. Preparing and processing show an indeterminate bar, and complete and
                    // error show none.
                    if (uploadProgress.stage == UploadStage.UPLOADING) {
                        Spacer(Modifier.height(8.dp))
                        // Progress is passed as a lambda, so the bar reads the fraction when it
                        // draws.
                        LinearProgressIndicator(
                            progress = { uploadProgress.progressFraction },
                            modifier = Modifier.fillMaxWidth(),
                            color = PrintBeePrimary,
                            trackColor = PrintBeePrimaryLight
                        )
                    } else if (uploadProgress.stage == UploadStage.PREPARING || uploadProgress.stage == UploadStage.PROCESSING) {
                        Spacer(Modifier.height(8.dp))
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = PrintBeePrimary, trackColor = PrintBeePrimaryLight)
                    }
                }
            }

            // 3. The uploaded document
            currentDoc?.let { doc ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("upload_current_doc"),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = SurfaceBackground),
                    border = CardDefaults.outlinedCardBorder(false).copy(brush = SolidColor(SurfaceBorder))
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Description, contentDescription = null, tint = PrintBeePrimary)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(doc.name, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = TextPrimary, maxLines = 1)
                            // The unit follows the count: 1 gives "1 page" and 3 gives "3 pages".
                            // The size follows a middle dot, as in "3 pages · 1.5 KB".
                            Text(
                                "${doc.estimatedPages} ${if (doc.estimatedPages == 1) "page" else "pages"} · ${formatSize(doc.sizeBytes)}",
                                color = TextSecondary,
                                fontSize = 12.sp
                            )
                        }
                        // The edit icon relaunches the same picker, so a new pick starts another
                        // upload through the same callback path.
                        IconButton(onClick = pickDocument, enabled = !isLoading, content = ComposableSingletonsUploadScreen.editFileIcon)
                    }
                }
            }

            // Only one copy of the error is shown, whether it came as the message or the stage.
            (errorMsg ?: uploadProgress.errorMessage.takeIf { uploadProgress.stage == UploadStage.ERROR })?.let {
                // errorMsg wins when present. Otherwise the progress error message is shown only
                // while the stage is ERROR, so a message left from an earlier stage stays hidden.
                Text(it, color = StatusError, fontSize = 13.sp, modifier = Modifier.testTag("upload_error_text"))
            }

            // Continue needs a document and no upload running. A document from an earlier pick
            // keeps it enabled even when the latest stage is ERROR.
            Button(
                onClick = onNext,
                enabled = currentDoc != null && !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("upload_continue_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary),
                content = ComposableSingletonsUploadScreen.continueButtonContent
            )
        }
    }
}

/**
 * Thresholds use 1024 bytes per KB: 512 gives "512 B", 1536 gives 1536/1024 = 1.5 shown as "1.5
 * KB", and 1048576 gives "1.0 MB". String.format uses the default locale, so the decimal separator
 * follows the device.
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
    else -> "$bytes B"
}
