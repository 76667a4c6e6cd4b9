/*
 * Binds each bottom-bar tab to a Screen route, a display title and a Material icon, so the tab bar
 * and the navigation graph share one route string per tab.
 */
package com.example.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Print
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order is the order that values() and entries return, so a bar built from them lists
 * the tabs in this order.
 */
enum class BottomTab(val route: String, val title: String, val icon: ImageVector) {
    HOME(Screen.Home.route, "Home", Icons.Default.Home),
    MY_PRINTS(Screen.MyPrints.route, "My Prints", Icons.Default.Print),
    UPLOAD(Screen.Upload.route, "Upload", Icons.Default.Add),
    WALLET(Screen.Wallet.route, "Wallet", Icons.Default.AccountBalanceWallet),
    PROFILE(Screen.Profile.route, "Profile", Icons.Default.Person)
}
