/*
 * Lists the user's print jobs in a scrolling column of cards, each with the job's details and a
 * status badge, and the bottom bar marks this tab. An empty list shows a prompt with an upload
 * button instead. The caller supplies the jobs and receives each click with its job. The screen
 * holds no state of its own and redraws whenever the list changes.
 */
package com.example.ui.screens.print

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import com.example.data.model.PrintJob
import com.example.ui.navigation.BottomTab
import com.example.ui.screens.home.PrintBeeBottomBar
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusSuccessDark
import com.example.ui.theme.StatusSuccessLight
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.StatusWarningLight
import com.example.ui.theme.SurfaceBackground
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.SurfaceHover
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Lists the jobs in the order given. A tap reports the job; the caller opens its print code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyPrintsScreen(
    printJobs: List<PrintJob>,
    onPrintJobClick: (PrintJob) -> Unit,
    onUploadClick: () -> Unit,
    onNavigateToTab: (BottomTab) -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Print Jobs", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceWhite)
            )
        },
        bottomBar = { PrintBeeBottomBar(selected = BottomTab.MY_PRINTS, onSelect = onNavigateToTab) },
        containerColor = SurfaceBackground
    ) { padding ->
        if (printJobs.isEmpty()) {
            // The empty state centers a message and a single upload action in the padded area
            // above the bottom bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("No print jobs yet", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = TextPrimary)
                Spacer(Modifier.height(6.dp))
                Text("Upload a document to get your first print code.", color = TextSecondary, fontSize = 14.sp)
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = onUploadClick,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary)
                ) {
                    Text("Upload a Document", color = Color.White, fontWeight = FontWeight.SemiBold)
                }
            }
        } else {
            // Scaffold padding is applied first so the list clears the top and bottom bars. The
            // vertical contentPadding scrolls with the items instead of clipping them.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each row's click passes its own job, so the caller receives the full item rather
                // than an index.
                items(printJobs) { job -> PrintJobRow(job = job, onClick = { onPrintJobClick(job) }) }
            }
        }
    }
}

/**
 * One job as a card: name, pages, mode, price, status and, once it has one, its print code.
 */
@Composable
fun PrintJobRow(job: PrintJob, onClick: () -> Unit) {
    // The whole card is the click target. The border keeps the default outlined-card width and
    // only swaps its brush for a solid SurfaceBorder color.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("print_job_${job.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceWhite),
        border = CardDefaults.outlinedCardBorder(false).copy(brush = SolidColor(SurfaceBorder))
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Description, contentDescription = null, tint = PrintBeePrimary, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over after the icon and badge. A
            // long file name is therefore cut to one line instead of pushing the badge off the
            // card.
            Column(modifier = Modifier.weight(1f)) {
                Text(job.displayFileName, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = TextPrimary, maxLines = 1)
                // With effectivePages 3 and effectivePrice 4.5, this line reads 3 pages, then the
                // mode, then ₹4.50, separated by dots.
                Text(
                    "${job.effectivePages} pages · ${job.displayMode} · ₹${String.format("%.2f", job.effectivePrice)}",
                    fontSize = 12.sp,
                    color = TextSecondary
                )
                // The code line is omitted while printCode is blank.
                if (job.printCode.isNotBlank()) {
                    Text("Code: ${job.printCode}", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = PrintBeePrimary)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Branches are checked in order. A job that reports both printed and ready shows
            // Printed, and the unpaid badge appears only for jobs that are neither printed nor
            // ready.
            val (label, fg, bg) = when {
                job.isPrinted -> Triple("Printed", TextSecondary, SurfaceHover)
                job.isReadyToPrint -> Triple("Ready to Print", StatusSuccessDark, StatusSuccessLight)
                // Any other job falls back to its raw status. Underscores become spaces, the rest
                // is lowercased and the first letter capitalised, so PRINT_QUEUED shows as Print
                // queued.
                !job.isPaid -> Triple("Awaiting Payment", StatusWarning, StatusWarningLight)
                else -> Triple(job.status.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }, TextSecondary, SurfaceHover)
            }
            // The badge takes its background from the chosen triple and keeps its natural width at
            // the end of the row.
            Surface(shape = RoundedCornerShape(8.dp), color = bg) {
                Text(label, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
            }
        }
    }
}
