package com.example.ui.screens.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

@Composable
fun TermsAndPrivacyScreen(
    initialTab: Int = 0, // 0 => Terms, 1 => Privacy
    onNavigateBack: () -> Unit
) {
    // The state is created once with initialTab. A later call with a different initialTab does not
    // switch the tab; only the Tab clicks below change it.
    var selectedTab by remember { mutableIntStateOf(initialTab) }
    // One scroll state serves both tabs because it sits outside the if/else below. Switching tabs
    // keeps the current offset, limited to the new content's height, rather than returning to the
    // top.
    val scrollState = rememberScrollState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (selectedTab == 0) "Terms & Conditions" else "Privacy Policy",
                        color = textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.testTag("terms_back_button")
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = surfaceWhite
                )
            )
        },
        containerColor = surfaceBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Tabs menu
            TabRow(
                selectedTabIndex = selectedTab,
                containerColor = surfaceWhite,
                contentColor = printBeePrimary
            ) {
                // Tab order sets the index that TabRow matches against selectedTabIndex. This tab
                // must stay first for index 0, and the next one second for index 1.
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text("Terms & Conditions", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2) },
                    icon = { Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text("Privacy Policy", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2) },
                    icon = { Icon(Icons.Default.Security, contentDescription = null, modifier = Modifier.size(18.dp)) }
                )
            }

            // Padding comes after verticalScroll, so the 20 dp inset belongs to the scrolled
            // content. It moves with the text instead of staying fixed around the viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // This uses the same test as the title: only 0 shows Terms, and every other value
                // shows Privacy. Keep the title, the tab indices and this check in step.
                if (selectedTab == 0) {
                    TermsContent()
                } else {
                    PrivacyContent()
                }
            }
        }
    }
}

// Terms Content
@Composable
private fun TermsContent() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
    ) {
        // Headers and bodies are separate children, so the 12 dp gap appears between a heading and
        // its body as well as between sections.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The numbering is part of each string. Adding or removing a section means renumbering
            // the later headers by hand.
            SectionHeader("1. Acceptance of Terms")
            SectionBody("By installing, accessing, or using the printBee thermal printing application, you agree to comply with and be bound by these Terms & Conditions. If you do not agree with these terms, please refrain from using the app.")

            SectionHeader("2. Services & License")
            SectionBody("printBee grants you a limited, non-exclusive, non-transferable, revocable license to use the application solely for managing Bluetooth and USB direct thermal printers to print places orders and queues on compatible hardware hardware. Reverse engineering, decompiling, or modifying any core operations of this application is strictly prohibited.")

            SectionHeader("3. User Responsibilities")
            SectionBody("You are responsible for maintaining the confidentiality of your PIN lock settings, and for ensuring your thermal printing hardware (e.g. RONGTA/JBHD printers) is properly set up and within range. Misuse of the app to generate fraudulent entries is prohibited.")

            SectionHeader("4. Limitation of Liability")
            SectionBody("printBee is provided 'as is'. While we target 100% accurate print alignment and smooth sync, we cannot be held liable for issues arising from third-party hardware models, local native driver updates, or connectivity restrictions from mobile operating systems. To the maximum extent permitted by law, printBee shall not be liable for any direct, indirect, or incidental damages.")

            SectionHeader("5. Agreement to Updates")
            SectionBody("We reserve the right to review, update, or revise these Terms & Conditions at any moment. Continuing to run printBee indicates your acceptance of any updated editions.")
        }
    }
}

// Privacy Policy Content
@Composable
private fun PrivacyContent() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
    ) {
        // This uses the same layout as the Terms card: 20 dp padding and 12 dp between every
        // header and body.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The numbering is part of each string, as in the Terms card.
            SectionHeader("1. Information We Collect")
            SectionBody("printBee is built on an offline-first, local-privacy design model. We do not store customer feedback, order receipts, or transactional details on public cloud servers. All records live exclusively inside your local device storage database.")

            SectionHeader("2. Bluetooth & USB Protocol Hardware")
            SectionBody("We require permissions to query and transmit receipts to external Bluetooth and USB thermal hardware systems nearby. Active Bluetooth scanning and physical devices passed over USB are accessed ONLY during printing queries and are never recorded, indexed, or broadcast.")

            SectionHeader("3. Consent & Camera Access")
            SectionBody("If you choose to leverage camera scanners or visual interface recognition operations, we utilize your device camera under active user permission. Shutter events are never captured passively, and optical data streams are auto-deleted from memory immediately.")

            SectionHeader("4. Third-Party Services")
            SectionBody("printBee does not transmit system usage profiles to advertising platforms or vendors. Any data transfers are end-to-end custom receipt data streams routed straight to nearby thermal hardware locations.")

            SectionHeader("5. Data Control & Deletion")
            SectionBody("You own your data. You can clear logs, archives, or delete specific places entries under Settings. Deleting the application wholly removes all offline RoomSQLite tables and logs permanently from the system.")
        }
    }
}

/**
 * Section headings use the primary brand colour at 14 sp bold, which sets them apart from the 13
 * sp body text.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        color = printBeePrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The 19 sp line height on 13 sp text adds about 6 sp of leading per line, for readability in
 * these long paragraphs.
 */
@Composable
private fun SectionBody(text: String) {
    Text(
        text = text,
        color = textSecondary,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
