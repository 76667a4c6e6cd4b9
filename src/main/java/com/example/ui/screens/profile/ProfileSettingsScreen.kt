/*
 * Builds the profile tab as a scrolling list of cards inside a Scaffold whose top and bottom bars
 * lead back to home or to other tabs. Four remembered booleans decide which dialogs show below the
 * list. Rows and buttons only set those flags, and the dialogs clear them again on close or
 * dismiss. Every real effect (changing theme, toggling app lock, opening wallet, terms or privacy,
 * logging out) is handed to a callback from the caller, so this code keeps no state beyond which
 * dialog is open and the theme being picked. Static pieces come from the shared singleton lambdas,
 * and most cards share the ProfileCard shell.
 */
package com.example.ui.screens.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.User
import com.example.data.session.SessionManager
import com.example.ui.navigation.BottomTab
import com.example.ui.screens.wallet.PrintBeeBottomBar
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusError
import com.example.ui.theme.SurfaceBackground
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * The short alias keeps the many references to the shared lambdas brief. It names the same object,
 * so edits there show up here.
 */
private typealias Singletons = ComposableSingletonsProfileScreen

/**
 * Profile tab: the user's details, the student-bonus banner until it is claimed, theme, app lock,
 * kiosk locations, support, terms, privacy, and log out behind a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    currentUser: User?,
    appTheme: SessionManager.AppTheme,
    onThemeSelected: (SessionManager.AppTheme) -> Unit,
    onCollegeBonusClick: () -> Unit,
    onWalletClick: () -> Unit,
    isAppLockEnabled: Boolean,
    onAppLockToggle: () -> Unit,
    onTermsClick: () -> Unit,
    onPrivacyClick: () -> Unit,
    onLogout: () -> Unit,
    onHomeClick: () -> Unit,
    onTabSelected: (BottomTab) -> Unit
) {
    // Each flag is kept with remember, so it survives recompositions of this screen but starts
    // false again whenever the screen leaves composition and comes back.
    var showThemeDialog by remember { mutableStateOf(false) }
    var showAppLockInfo by remember { mutableStateOf(false) }
    var showKiosks by remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }

    // The bottom bar sends the home tab to onHomeClick, the same callback as the back arrow, and
    // every other tab, the profile tab included, to onTabSelected.
    Scaffold(
        topBar = {
            TopAppBar(
                title = Singletons.title,
                navigationIcon = { IconButton(onClick = onHomeClick, content = Singletons.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceWhite)
            )
        },
        bottomBar = {
            PrintBeeBottomBar(BottomTab.PROFILE) { tab -> if (tab == BottomTab.HOME) onHomeClick() else onTabSelected(tab) }
        },
        containerColor = SurfaceBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                ProfileCard {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Falls back to the placeholder when there is no user or the name is
                        // blank: a name of "   " becomes null through ifBlank, and the elvis then
                        // gives "PrintBee User".
                        Text(currentUser?.name?.ifBlank { null } ?: "PrintBee User", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // The email, mobile and college email lines are each left out when missing
                        // or blank, so the card can shrink to just the name.
                        currentUser?.email?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextSecondary, fontSize = 13.sp) }
                        currentUser?.mobile?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextSecondary, fontSize = 13.sp) }
                        currentUser?.collegeEmail?.takeIf { it.isNotBlank() }?.let { Text("Student: $it", color = TextSecondary, fontSize = 13.sp) }
                    }
                }
            }
            // Comparing with true shows the banner both when the flag is false and when there is
            // no user at all. Only a loaded user with the bonus claimed hides it.
            if (currentUser?.isBonusClaimed != true) {
                item {
                    Card(
                        onClick = onCollegeBonusClick,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF3C7)),
                        content = Singletons.studentBonusBannerContent
                    )
                }
            }
            item { SettingRow("My Wallet", onWalletClick) }
            // The row shows the saved theme's label as its value and only opens the dialog. The
            // theme itself changes in the dialog's Done button.
            item { SettingRow("Appearance & Theme", { showThemeDialog = true }, appTheme.label) }
            item {
                ProfileCard {
                    Row(Modifier.padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Only the text side opens the explanation dialog. The weight pushes the
                        // switch to the row's end, outside this tappable area.
                        Column(Modifier.weight(1f).clickable { showAppLockInfo = true }) {
                            Text("App Lock", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Text(if (isAppLockEnabled) "On" else "Off", color = TextSecondary, fontSize = 12.sp)
                        }
                        // The new checked value is ignored. The switch shows isAppLockEnabled, so
                        // it stays where it is until the caller changes that parameter in response
                        // to onAppLockToggle.
                        Switch(
                            checked = isAppLockEnabled,
                            onCheckedChange = { onAppLockToggle() },
                            modifier = Modifier.testTag("app_lock_switch")
                        )
                    }
                }
            }
            item { SettingRow("Kiosk Locations", { showKiosks = true }) }
            // The three support cards get no click handler here, so in this screen they only
            // display contact details.
            item { ProfileCard(Singletons.emailSupportCardContent) }
            item { ProfileCard(Singletons.whatsAppSupportCardContent) }
            item { ProfileCard(Singletons.callSupportCardContent) }
            item { SettingRow("Terms & Conditions", onTermsClick) }
            item { SettingRow("Privacy Policy", onPrivacyClick) }
            item {
                // The button only raises the confirmation dialog; onLogout is called from that
                // dialog further down.
                OutlinedButton(
                    onClick = { showLogoutConfirm = true },
                    modifier = Modifier.fillMaxWidth().height(50.dp).testTag("logout_button"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = StatusError),
                    content = Singletons.logoutButtonContent
                )
            }
        }
    }

    // Because pending is remembered inside this branch, it is dropped when the dialog closes and
    // starts again from the current appTheme each time the dialog opens. A choice abandoned by
    // Cancel or an outside tap does not carry over.
    if (showThemeDialog) {
        // The choice is applied on Done; Cancel leaves the saved theme as it is.
        var pending by remember { mutableStateOf(appTheme) }
        AlertDialog(
            onDismissRequest = { showThemeDialog = false },
            title = Singletons.themeDialogTitle,
            text = {
                Column {
                    // There is one radio row per enum entry, in declaration order. The whole row
                    // is selectable, so tapping the label also picks the theme.
                    SessionManager.AppTheme.entries.forEach { theme ->
                        Row(
                            Modifier.fillMaxWidth().selectable(selected = theme == pending, onClick = { pending = theme }).padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null onClick leaves the tap to the row's selectable modifier, so
                            // each tap hits one target and changes the selection once.
                            RadioButton(selected = theme == pending, onClick = null)
                            Text(theme.label, color = TextPrimary, modifier = Modifier.padding(start = 10.dp))
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { onThemeSelected(pending); showThemeDialog = false }, content = Singletons.themeDoneButtonText)
            },
            dismissButton = { TextButton(onClick = { showThemeDialog = false }, content = Singletons.themeCancelButtonText) }
        )
    }

    // The dialog text reads isAppLockEnabled directly, so it reports the state as of the latest
    // recomposition.
    if (showAppLockInfo) {
        AlertDialog(
            onDismissRequest = { showAppLockInfo = false },
            title = Singletons.appLockDialogTitle,
            text = {
                Text(
                    "App Lock asks for your fingerprint or device credential when PrintBee opens. Turning it on or off needs the same check. It is now " +
                        (if (isAppLockEnabled) "on." else "off.")
                )
            },
            confirmButton = { TextButton(onClick = { showAppLockInfo = false }, content = Singletons.closeButtonText) }
        )
    }

    // Shows one fixed location card; nothing in this dialog is loaded from data.
    if (showKiosks) {
        AlertDialog(
            onDismissRequest = { showKiosks = false },
            title = { Text("Kiosk Locations", fontWeight = FontWeight.Bold) },
            text = { ProfileCard(Singletons.kioskLocationCardContent) },
            confirmButton = {
                Button(
                    onClick = { showKiosks = false },
                    colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary),
                    content = Singletons.gotItButtonText
                )
            }
        )
    }

    // The confirm button closes the dialog before calling onLogout. Cancel or a tap outside only
    // closes it.
    if (showLogoutConfirm) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            title = Singletons.logoutDialogTitle,
            text = Singletons.logoutDialogText,
            confirmButton = {
                TextButton(
                    onClick = { showLogoutConfirm = false; onLogout() },
                    modifier = Modifier.testTag("logout_confirm_button"),
                    content = Singletons.logoutConfirmButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirm = false }, content = Singletons.logoutCancelButtonText) }
        )
    }
}

/**
 * Shared white, rounded, full-width card shell. The border keeps the width of the default outlined
 * card border but swaps its brush for the surface border colour.
 */
@Composable
private fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceWhite),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(SurfaceBorder)),
        content = content
    )
}

/** A tappable settings row: its title and, when given, the current value under it. */
@Composable
private fun SettingRow(title: String, onClick: () -> Unit, value: String? = null) {
    // clickable comes before padding, so the whole padded width answers taps, not only the text. A
    // null value draws only the title.
    ProfileCard {
        Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(18.dp)) {
            Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            value?.let { Text(it, color = TextSecondary, fontSize = 12.sp) }
        }
    }
}
