/*
 * Holds fixed composable lambdas for a terms-and-privacy screen: a back-arrow icon, two title
 * texts, two small icons and two card bodies. Each value is created once inside an object, so
 * every caller and every recomposition receives the same lambda instance rather than a new one.
 * The two card bodies take a ColumnScope receiver and must be invoked inside a Column-scoped slot.
 * Each card builds its own padded inner Column with a heading, a subtitle, a divider and numbered
 * header/body pairs. Colors come from the shared theme values textPrimary, textSecondary and
 * surfaceBorder.
 */
package com.example.ui.screens.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

internal object TermsAndPrivacyScreenLambdas {
    /**
     * The "Back" string is the content description that accessibility services read out. The two
     * small icons below pass null instead. Tint is fixed to textPrimary rather than inherited.
     */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary) }
    /**
     * No color or size is set, so the text takes the content color and text style provided by the
     * slot it is placed in.
     */
    val termsOfServiceTitle: @Composable () -> Unit = { Text("Terms of Service", fontWeight = FontWeight.SemiBold) }
    /**
     * A null contentDescription marks the icon as decorative, so screen readers skip it. The 18.dp
     * size overrides Icon's default 24.dp.
     */
    val gavelIcon: @Composable () -> Unit = { Icon(Icons.Filled.Gavel, contentDescription = null, modifier = Modifier.size(18.dp)) }
    val privacyPolicyTitle: @Composable () -> Unit = { Text("Privacy Policy", fontWeight = FontWeight.SemiBold) }
    /**
     * Gets the same decorative 18.dp treatment as gavelIcon and pairs with the privacy title
     * above.
     */
    val securityIcon: @Composable () -> Unit = { Icon(Icons.Filled.Security, contentDescription = null, modifier = Modifier.size(18.dp)) }

    /**
     * The nested Column adds 18.dp padding on every side and a 12.dp gap between every child. No
     * child sets its own spacing, so adjusting the spacing here moves all the sections together.
     */
    val termsCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The heading and the subtitle differ only in color, size and weight: 16.sp bold in
            // textPrimary against 12.sp regular in textSecondary.
            Text(
                "Papyra Terms & Conditions",
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Last updated: October 2026 • Operated by Northwind Labs",
                color = textSecondary,
                fontSize = 12.sp
            )
            // The divider is an ordinary child, so it gets the same 12.dp gap above and below as
            // the text around it.
            HorizontalDivider(color = surfaceBorder)

            // Each section is one SectionHeader call followed by one SectionBody call. The number
            // is part of the header string, so inserting or removing a section means renumbering
            // every later header by hand.
            SectionHeader("1. Acceptance of Terms")
            SectionBody(
                "By accessing or using the Papyra mobile application, web portal (https://portal.papyra.example), and autonomous printing kiosks operated by Northwind Labs, you agree to be bound by these Terms and Conditions."
            )

            SectionHeader("2. Account & Authentication")
            SectionBody(
                "You are responsible for maintaining the confidentiality of your mobile number, email, and password. Papyra uses persistent session verification and one-time verification tokens to protect student accounts. Any unauthorized use must be reported immediately to Northwind Labs."
            )

            SectionHeader("3. Papyra Wallet & Payments")
            SectionBody(
                "The Papyra Wallet enables seamless printing without per-transaction delays. Recharges via Cashfree Payment Gateway are verified server-side. Wallet balances are non-transferable and can only be used for printing services at authorized Papyra kiosks."
            )

            SectionHeader("4. Partner College Student Welcome Bonus")
            SectionBody(
                "The ₹10 Welcome Bonus is an exclusive, one-time benefit provided to students with a verified @college-a.example or @college-b.example college email address. Bonus abuse, duplicate claims, or fraudulent enrollment attempts will result in account suspension."
            )

            SectionHeader("5. Document Printing & Kiosk Release")
            SectionBody(
                "Upon successful payment, an eight-digit Print Code is generated. This code is valid for print release at any Papyra kiosk. Once the document is printed by the kiosk, the job status is updated to PRINTED and the print code is permanently retired."
            )

            SectionHeader("6. Cancellations & Refunds")
            SectionBody(
                "In the event of kiosk hardware failure (e.g., paper jam or power interruption) where pages were charged but unprinted, customers may contact support@northwind.example or use the in-app support desk for instant wallet credit upon server log verification."
            )
        }
    }

    /**
     * Repeats termsCardContent's layout exactly: the same padding, spacing, alignment and heading
     * styles. A layout change to one card needs the same change here to keep the two cards
     * matching.
     */
    val privacyCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Uses the same 16.sp bold heading and 12.sp secondary subtitle as the terms card.
            Text(
                "Papyra Privacy Policy",
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Commitment to Student Data Privacy • Northwind Labs",
                color = textSecondary,
                fontSize = 12.sp
            )
            HorizontalDivider(color = surfaceBorder)

            // This card has five sections against six in the terms card, and its numbering
            // restarts at 1.
            SectionHeader("1. Information We Collect")
            SectionBody(
                "We collect minimal necessary personal information including your full name, registered mobile number, email address, student verification details, and print job configurations."
            )

            SectionHeader("2. Document Security & Deletion")
            SectionBody(
                "Student documents uploaded for printing are transmitted over secure HTTPS/TLS connections. Documents are stored in access-restricted storage directories and are strictly accessible only by the kiosk upon authorized Print Code validation. Uploaded files are automatically purged from server storage following successful printing."
            )

            SectionHeader("3. Payment Security")
            SectionBody(
                "All financial transactions are processed securely through Cashfree Payment Gateway. Papyra does not store or process debit card, credit card, UPI PINs, or net banking credentials on our servers."
            )

            SectionHeader("4. No Third-Party Selling")
            SectionBody(
                "Northwind Labs never sells, rents, or monetizes student data, contact numbers, or uploaded documents to any third-party advertisers or external data brokers."
            )

            // The last pair sits directly above the Column's 18.dp bottom padding, with no
            // trailing divider.
            SectionHeader("5. Contacting Data Protection")
            SectionBody(
                "If you have any questions regarding data privacy or wish to request account deletion, reach our privacy officers at privacy@northwind.example or support@northwind.example."
            )
        }
    }
}
