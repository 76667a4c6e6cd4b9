/*
 * Shows a two-tab screen that switches between a terms card and a privacy card, under a top bar
 * whose title follows the chosen tab. One integer state drives the bar title, the tab highlight
 * and which card is composed, so all three change together when a tab is clicked. Both cards share
 * the same styling and take their inner content from TermsAndPrivacyScreenLambdas. SectionHeader
 * and SectionBody hold the text styles for headings and paragraphs.
 */
package com.example.ui.screens.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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

/**
 * The back button only calls onNavigateBack, and the screen keeps no navigation state of its own.
 * initialTab is read only once, as the starting tab.
 */
@Composable
fun TermsAndPrivacyScreen(
    initialTab: Int = 0, // 0 => Terms, 1 => Privacy
    onNavigateBack: () -> Unit
) {
    // remember keeps the first initialTab, so passing a different initialTab on a later
    // recomposition does not move the tab; only tab clicks change it. Any value other than 0
    // counts as the privacy tab in both the title check and the body check.
    var selectedTab by remember { mutableIntStateOf(initialTab) }
    // Both tabs use one scroll state, so the offset reached on one tab carries over when the other
    // tab is shown.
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
                        modifier = Modifier.testTag("terms_back_button"),
                        content = TermsAndPrivacyScreenLambdas.backIcon
                    )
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
                // A click sets the index directly. Clicking the current tab writes the same value,
                // so the state does not change and nothing recomposes.
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = TermsAndPrivacyScreenLambdas.termsOfServiceTitle,
                    icon = TermsAndPrivacyScreenLambdas.gavelIcon
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = TermsAndPrivacyScreenLambdas.privacyPolicyTitle,
                    icon = TermsAndPrivacyScreenLambdas.securityIcon
                )
            }

            // verticalScroll comes before padding, so the 20dp padding scrolls with the content
            // instead of staying fixed at the edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Only the chosen card is composed. The other card leaves composition, so anything
                // it remembered is dropped and starts fresh when its tab is selected again.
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
    // Copying the default outlined border keeps its width and replaces only the brush with a solid
    // surfaceBorder colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder)),
        content = TermsAndPrivacyScreenLambdas.termsCardContent
    )
}

// Privacy Policy Content
@Composable
private fun PrivacyContent() {
    // Same card setup as TermsContent; only the content lambda differs, so a styling change must
    // be made in both places.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder)),
        content = TermsAndPrivacyScreenLambdas.privacyCardContent
    )
}

/**
 * Internal visibility lets other files in the module use this heading style, 14sp bold in the
 * primary colour.
 */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        text = title,
        color = printBeePrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The 19sp line height over a 13sp font adds space between wrapped lines of long paragraphs.
 */
@Composable
internal fun SectionBody(text: String) {
    Text(
        text = text,
        color = textSecondary,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
