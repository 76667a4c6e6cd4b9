package com.example.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PrintJob
import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.ui.navigation.BottomTab
import com.example.ui.screens.print.PrintJobRow
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.PrintBeePrimaryDark
import com.example.ui.theme.PrintBeePrimaryLight
import com.example.ui.theme.StatusSuccessDark
import com.example.ui.theme.StatusSuccessLight
import com.example.ui.theme.SurfaceBackground
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Dashboard: greeting, wallet balance, the active print code, recent jobs and the bottom tabs.
 * Every way on is a callback; the Home tab does nothing here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    user: User?,
    wallet: Wallet?,
    recentJobs: List<PrintJob>,
    activeJob: PrintJob?,
    onNavigateToUpload: () -> Unit,
    onNavigateToMap: () -> Unit,
    onNavigateToHistory: () -> Unit,
    onNavigateToWallet: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToNotifications: () -> Unit,
    onNavigateToOffers: () -> Unit,
    onTopUpWallet: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Hello, ${user?.name?.takeIf { it.isNotBlank() } ?: "Guest"}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        color = TextPrimary
                    )
                },
                actions = {
                    IconButton(onClick = onNavigateToNotifications, modifier = Modifier.testTag("home_notifications_button")) {
                        Icon(Icons.Default.Notifications, contentDescription = "Notifications", tint = TextPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceWhite)
            )
        },
        bottomBar = {
            PrintBeeBottomBar(selected = BottomTab.HOME) { tab ->
                when (tab) {
                    BottomTab.HOME -> Unit
                    BottomTab.MY_PRINTS -> onNavigateToHistory()
                    BottomTab.UPLOAD -> onNavigateToUpload()
                    BottomTab.WALLET -> onNavigateToWallet()
                    BottomTab.PROFILE -> onNavigateToProfile()
                }
            }
        },
        containerColor = SurfaceBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Wallet
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onNavigateToWallet)
                    .testTag("home_wallet_card"),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = PrintBeePrimary)
            ) {
                Column(modifier = Modifier.padding(18.dp)) {
                    Text("Wallet Balance", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    Text(
                        "₹${String.format("%.2f", wallet?.displayTotal ?: 0.0)}",
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("home_wallet_balance")
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(
                            onClick = onTopUpWallet,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = PrintBeePrimaryDark)
                        ) { Text("Top Up", fontWeight = FontWeight.SemiBold) }
                        TextButton(onClick = onNavigateToOffers) {
                            Icon(Icons.Default.LocalOffer, contentDescription = null, tint = Color.White, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Offers", color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            // Active print code (a printed job's code is spent)
            if (activeJob != null && activeJob.printCode.isNotBlank() && !activeJob.isPrinted) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onNavigateToHistory)
                        .testTag("home_active_code_card"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = StatusSuccessLight)
                ) {
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.QrCode, contentDescription = null, tint = StatusSuccessDark, modifier = Modifier.size(36.dp))
                        Column(modifier = Modifier.padding(start = 14.dp)) {
                            Text("Active Print Code", color = StatusSuccessDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(activeJob.printCode, color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                            Text("Ready at any PrintBee kiosk", color = TextSecondary, fontSize = 12.sp)
                        }
                    }
                }
            }

            // Quick actions
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                QuickAction("Upload Document", Icons.Default.CloudUpload, Modifier.weight(1f), onNavigateToUpload)
                QuickAction("Find a Kiosk", Icons.Default.Place, Modifier.weight(1f), onNavigateToMap)
            }

            // Recent jobs
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Recent Prints", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = TextPrimary, modifier = Modifier.weight(1f))
                TextButton(onClick = onNavigateToHistory) { Text("View All", color = PrintBeePrimary) }
            }
            if (recentJobs.isEmpty()) {
                Text("No prints yet. Upload a document to get started.", color = TextSecondary, fontSize = 14.sp)
            } else {
                recentJobs.take(3).forEach { job -> PrintJobRow(job = job, onClick = onNavigateToHistory) }
            }
        }
    }
}

@Composable
private fun QuickAction(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceWhite),
        border = CardDefaults.outlinedCardBorder(false).copy(brush = SolidColor(SurfaceBorder))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Icon(
                icon,
                contentDescription = null,
                tint = PrintBeePrimary,
                modifier = Modifier
                    .background(PrintBeePrimaryLight, RoundedCornerShape(10.dp))
                    .padding(8.dp)
            )
            Spacer(Modifier.height(10.dp))
            Text(label, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = TextPrimary)
        }
    }
}

/**
 * The app's bottom tabs in BottomTab order; the selected one is only highlighted, a tap on any
 * tab is reported.
 */
@Composable
fun PrintBeeBottomBar(selected: BottomTab, onSelect: (BottomTab) -> Unit) {
    NavigationBar(containerColor = SurfaceWhite) {
        BottomTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selected,
                onClick = { onSelect(tab) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.title, fontSize = 11.sp) },
                modifier = Modifier.testTag("bottom_tab_${tab.name.lowercase()}")
            )
        }
    }
}
