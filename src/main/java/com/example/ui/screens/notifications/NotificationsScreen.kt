/*
 * Builds and shows a list of alert cards from the given user, wallet and active print job, and
 * sends the user to a route when a card that carries one is tapped. NotificationsScreen decides
 * which cards appear and in what order, and NotificationCard draws each one. The list is a plain
 * local list built again on every recomposition, so it always matches the current arguments. Card
 * taps go back to the caller through onNavigateToRoute with the card's ctaRoute.
 */
package com.example.ui.screens.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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

import com.example.data.model.PrintJob
import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.ui.theme.printBeeGoldDark
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.printBeePrimaryLight
import com.example.ui.theme.statusSuccess
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// ── Notifications Screen: Dynamic Alert Center ───────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    user: User?,
    wallet: Wallet,
    activeJob: PrintJob?,
    onNavigateBack: () -> Unit,
    onNavigateToRoute: (String) -> Unit = {}
) {
    // Populate dynamic notifications based on actual app data
    val notifications = mutableListOf<AppNotification>()

    // 1. Active Print Code notification (high priority alert)
    if (activeJob != null && !activeJob.printCode.isNullOrBlank() && activeJob.status != "PRINTED") {
        // Shown only when a job exists, its printCode is neither null nor blank, and its status is
        // anything but the exact string "PRINTED". For example, a job with code "A1B2" and status
        // "QUEUED" gets this card, while the same job with status "PRINTED" gets none.
        notifications.add(
            AppNotification(
                id = "notif_active_code",
                title = "Active Print Code: ${activeJob.printCode}",
                message = "${activeJob.fileName} is queued and ready for printing at any PrintBee kiosk.",
                statusLabel = "Action Required",
                icon = Icons.Filled.QrCode,
                iconBg = Color(0xFFDCFCE7),
                iconTint = statusSuccess,
                isUnread = true,
                ctaRoute = "print_code"
            )
        )
    }

    // 2. Wallet balance notification
    if (wallet.displayTotal > 0.0) {
        // A total of zero or below adds no card. For a positive total, "%.2f" rounds to two
        // decimals in the default locale, so 12.5 is shown as "12.50".
        notifications.add(
            AppNotification(
                id = "notif_wallet_balance",
                title = "Wallet Balance: ₹${String.format("%.2f", wallet.displayTotal)}",
                message = "Your PrintBee balance is active and ready for fast checkout.",
                statusLabel = "Live Status",
                icon = Icons.Filled.AccountBalanceWallet,
                iconBg = printBeePrimaryLight,
                iconTint = printBeePrimary,
                ctaRoute = "wallet"
            )
        )
    }

    // 3. Institution Bonus Claim notification
    if (user?.hasClaimedBonus != true && user?.isStudentVerified != true) {
        // Each flag is compared with != true, so a null user or a null flag counts as not claimed.
        // The offer card appears only when neither flag is true; if either hasClaimedBonus or
        // isStudentVerified is true, the else branch adds the credited card.
        notifications.add(
            AppNotification(
                id = "notif_bonus_available",
                title = "Claim ₹10 IEM & UEM Welcome Bonus",
                message = "Verify your college email (@iem.edu.in / @uem.edu.in) to receive instant print credit.",
                statusLabel = "Available",
                icon = Icons.Filled.CardGiftcard,
                iconBg = Color(0xFFFEF3C7),
                iconTint = printBeeGoldDark,
                isUnread = true,
                ctaRoute = "college_bonus"
            )
        )
    } else {
        // Reached when at least one of the two flags is true, so a verified student who never
        // claimed still sees the credited message. One of the two bonus cards is always added.
        notifications.add(
            AppNotification(
                id = "notif_bonus_claimed",
                title = "IEM / UEM Student Bonus Credited",
                message = "₹10.00 student welcome credit added to your PrintBee account.",
                statusLabel = "Verified",
                icon = Icons.Filled.School,
                iconBg = Color(0xFFFEF3C7),
                iconTint = printBeeGoldDark
            )
        )
    }

    // 4. Service Update notification
    notifications.add(
        AppNotification(
            id = "notif_kiosk_system",
            title = "Autonomous Kiosks Online",
            message = "PrintBee kiosks in IEM Ashram, Gurukul, and UEM campuses are running normally 24/7.",
            statusLabel = "Announcement",
            icon = Icons.Filled.Print,
            iconBg = Color(0xFFF1F5F9),
            iconTint = textSecondary
        )
    )

    // The padding passed to the content lambda keeps the list clear of the top bar, and the extra
    // horizontal 16 dp is added after it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsNotificationsScreen.title,
                navigationIcon = {
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.testTag("notifications_back_button"),
                        content = ComposableSingletonsNotificationsScreen.backIcon
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        containerColor = surfaceBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Cards appear in the order they were added: print code, wallet, bonus, then kiosks.
            // Because the bonus and kiosk cards are added unconditionally, the list always holds
            // between two and four items.
            items(notifications) { notification ->
                NotificationCard(
                    notification = notification,
                    onClick = {
                        if (notification.ctaRoute != null) {
                            // Every card is clickable, but a card whose ctaRoute is null does
                            // nothing when tapped.
                            onNavigateToRoute(notification.ctaRoute)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Draws one notification as a rounded card. An icon bubble sits on the left and a text column on
 * the right, with title, message and status label. isUnread controls both the border colour and
 * the small dot next to the title, so these two always agree. A tap anywhere on the card calls
 * onClick.
 */
@Composable
private fun NotificationCard(notification: AppNotification, onClick: () -> Unit) {
    // The default outlined border is copied with only its brush changed, so its width stays the
    // same. Unread cards use printBeePrimaryLight and read cards use surfaceBorder.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .testTag("notification_item_${notification.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        border = CardDefaults.outlinedCardBorder(false).copy(
            brush = SolidColor(if (notification.isUnread) printBeePrimaryLight else surfaceBorder)
        )
    ) {
        // Top alignment keeps the icon level with the title when the message wraps onto several
        // lines.
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            // Icon bubble
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(notification.iconBg),
                contentAlignment = Alignment.Center
            ) {
                // No contentDescription is given, so screen readers get the meaning from the title
                // and message texts, not from the icon.
                Icon(notification.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = notification.iconTint)
            }
            Spacer(Modifier.width(14.dp))
            // The weight gives the text column all the width left after the 42 dp bubble and the
            // 14 dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                // SpaceBetween puts the title at the start and the unread dot at the far end of
                // the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // No line limit is set, so a long title such as one with a print code can wrap
                    // onto several lines.
                    Text(notification.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    if (notification.isUnread) {
                        // An 8 dp filled circle marks unread cards. The circle has no content of
                        // its own.
                        Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = printBeePrimary, content = ComposableSingletonsNotificationsScreen.emptyContent)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // A fixed 18 sp line height keeps wrapped message lines evenly spaced at 13 sp
                // text.
                Text(notification.message, color = textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
                // This gap is slightly larger than the 4 dp above, which sets the muted status
                // label apart from the message.
                Spacer(Modifier.height(6.dp))
                // statusLabel holds a label such as "Live Status", not an elapsed time.
                Text(notification.statusLabel, color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
