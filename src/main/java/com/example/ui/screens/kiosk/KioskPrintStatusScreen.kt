/*
 * Shows a print progress screen for a claim token, with a status that moves queued, then printing,
 * then completed on fixed timers rather than on any feedback from a device. A single remembered
 * string, printStatus, holds the state. A LaunchedEffect keyed on claimToken is the only writer,
 * and the card's circle, icon, heading and message are all read from it. The token only keys the
 * effect and is never displayed. The button calls onBackToHome in every state, and the screen does
 * not change on its own after completed.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.TopAppBarDefaults

import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.printBeePrimaryLight
import com.example.ui.theme.statusSuccessDark
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

import kotlinx.coroutines.delay

/**
 * Bold 18sp title lambda, used as the title slot of kioskPrintStatusTopAppBar below.
 */
private val printStatusTitle: @Composable () -> Unit =
    { Text("Print Status", fontWeight = FontWeight.Bold, fontSize = 18.sp) }

/**
 * A top bar with a white container that shows printStatusTitle.
 */
private val kioskPrintStatusTopAppBar: @Composable () -> Unit =
    { TopAppBar(title = printStatusTitle, colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)) }

/**
 * Button content in RowScope: a home icon, an 8dp gap, then a white bold label. The icon has a
 * null content description, so accessibility services rely on the text.
 */
private val backToDashboardContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Home, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Back to Dashboard", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White)
}

/**
 * The opt-in is required because the Material3 TopAppBar used in the Scaffold is marked
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KioskPrintStatusScreen(
    claimToken: String,
    onBackToHome: () -> Unit
) {
    // Live state simulating print machine feedback (Queued -> Printing -> Completed)
    var printStatus by remember { mutableStateOf("queued") }
    // Remembered so the scroll position survives recompositions caused by printStatus changes.
    val scrollState = rememberScrollState()

    // Run the status simulation, restarting whenever the claim token changes
    LaunchedEffect(claimToken) {
        // The queued state lasts about 1.5s, printing about 2.5s, and completed arrives about 4s
        // after the effect starts.
        delay(1500)
        // If claimToken changes, the running effect is cancelled and restarted. printStatus is
        // remembered without a key, so it is not reset: a screen already at completed stays there
        // for 1.5s, then drops back to printing.
        printStatus = "printing"
        delay(2500)
        // The final write; the coroutine ends here. If the screen leaves composition before this
        // point, the effect is cancelled and no further writes happen.
        printStatus = "completed"
    }

    // The top bar here uses its own plain bold title and default colors, while the content sits on
    // surfaceBackground.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Print Status", fontWeight = FontWeight.Bold) }
            )
        },
        containerColor = surfaceBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(scrollState)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A single card holds the whole status display, with rounded corners and a
            // surfaceBorder-colored copy of the default outlined border.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = surfaceWhite
                ),
                border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
            ) {
                // Top arrangement with explicit Spacers below sets the gaps (20dp, 8dp, 28dp)
                // between the circle, heading, message and button.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Status indicator: check mark when done, spinner otherwise
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(
                                if (printStatus == "completed") Color(0xFFDCFCE7) else printBeePrimaryLight
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Exact match on "completed". Every other value, queued and printing
                        // included, falls to the spinner branch, and the circle's background uses
                        // the same test to switch to the green tint.
                        if (printStatus == "completed") {
                            Icon(
                                imageVector = Icons.Default.Check,
                                contentDescription = "Printed",
                                modifier = Modifier.size(36.dp),
                                tint = statusSuccessDark
                            )
                        } else {
                            // Sized to 36dp so it occupies the same area as the check icon in the
                            // 72dp circle.
                            CircularProgressIndicator(
                                modifier = Modifier.size(36.dp),
                                color = printBeePrimary,
                                strokeWidth = 3.dp
                            )
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    // Only "queued" and "printing" have their own text; any other value, which
                    // here can only be "completed", takes the else branch and reads as success.
                    Text(
                        text = when (printStatus) {
                            "queued" -> "Print Request Queued"
                            "printing" -> "Printing in Progress..."
                            else -> "Printed Successfully!"
                        },
                        color = textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )

                    // The 8dp gap separates the heading from the smaller explanatory line.
                    Spacer(Modifier.height(8.dp))

                    // Uses the same three-way mapping as the heading, so the two texts always
                    // describe the same state.
                    Text(
                        text = when (printStatus) {
                            "queued" -> "Kiosk is receiving your document request."
                            "printing" -> "Your document is being printed by the kiosk printer."
                            else -> "Please collect your printed pages from the kiosk tray."
                        },
                        color = textSecondary,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )

                    // The larger 28dp gap sets the action button apart from the status text.
                    Spacer(Modifier.height(28.dp))

                    // Enabled in every state, so the user can leave before printing completes; the
                    // button performs no cancellation itself and only calls onBackToHome.
                    Button(
                        onClick = onBackToHome,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("kiosk_back_to_home_button"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = printBeePrimary
                        )
                    ) {
                        // The label is fixed and does not change with printStatus.
                        Text("Return to Home", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    }
                }
            }
        }
    }
}
