package com.example.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.ui.navigation.BottomTab
import com.example.ui.theme.printBeePrimary
import com.example.ui.theme.printBeePrimaryLight
import com.example.ui.theme.statusErrorLight
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Wallet tab: balance with its sync state, recharge and student-bonus entries, and the latest
 * transactions. A null wallet (not loaded yet) shows a zero balance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletScreen(
    wallet: Wallet?,
    currentUser: User?,
    recentTransactions: List<WalletTransaction>,
    errorMessage: String?,
    onRechargeNowClick: () -> Unit,
    onCollegeBonusClick: () -> Unit,
    onViewTransactionsClick: () -> Unit,
    onUploadClick: () -> Unit,
    onNavigateToTab: (BottomTab) -> Unit,
    onRefresh: () -> Unit
) {
    val bonusClaimed = currentUser?.isBonusClaimed == true

    Scaffold(
        topBar = {
            TopAppBar(
                title = WalletScreenSingletons.walletTitle,
                navigationIcon = { IconButton(onClick = { onNavigateToTab(BottomTab.HOME) }, content = WalletScreenSingletons.backIcon) },
                actions = {
                    IconButton(onClick = onRefresh, modifier = Modifier.testTag("wallet_refresh_button"), content = WalletScreenSingletons.refreshIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        bottomBar = {
            // The upload tab has its own entry point; every other tab goes through onNavigateToTab.
            PrintBeeBottomBar(BottomTab.WALLET) { tab -> if (tab == BottomTab.UPLOAD) onUploadClick() else onNavigateToTab(tab) }
        },
        containerColor = surfaceBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(containerColor = surfaceWhite),
                    border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
                ) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Available Balance", modifier = Modifier.weight(1f), color = textSecondary, fontSize = 13.sp)
                            // A failed sync wins over a stale copy, which wins over a verified one.
                            val label = when {
                                errorMessage != null -> WalletScreenSingletons.syncFailedLabel
                                wallet?.isStale == true -> WalletScreenSingletons.offlineLabel
                                wallet?.isVerified == true -> WalletScreenSingletons.verifiedLabel
                                else -> null
                            }
                            if (label != null) Surface(shape = RoundedCornerShape(8.dp), color = printBeePrimaryLight, content = label)
                        }
                        Text(rupees(wallet?.displayTotal ?: 0.0), color = textPrimary, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "Recharge ${rupees(wallet?.displayRecharge ?: 0.0)} • Bonus ${rupees(wallet?.displayBonus ?: 0.0)}",
                            color = textSecondary,
                            fontSize = 12.sp
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Button(
                                onClick = onRechargeNowClick,
                                modifier = Modifier.weight(1f).height(48.dp),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = printBeePrimary),
                                content = WalletScreenSingletons.rechargeButtonContent
                            )
                            if (bonusClaimed) {
                                Box(Modifier.weight(1f).height(48.dp)) { WalletScreenSingletons.bonusClaimedRow() }
                            } else {
                                OutlinedButton(
                                    onClick = onCollegeBonusClick,
                                    modifier = Modifier.weight(1f).height(48.dp),
                                    shape = RoundedCornerShape(14.dp),
                                    content = WalletScreenSingletons.studentBonusButtonContent
                                )
                            }
                        }
                    }
                }
            }
            if (errorMessage != null) {
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = statusErrorLight)
                    ) {
                        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(errorMessage, modifier = Modifier.weight(1f), color = Color(0xFFB91C1C), fontSize = 13.sp)
                            TextButton(onClick = onRefresh, content = WalletScreenSingletons.retryButtonText)
                        }
                    }
                }
            }
            if (!bonusClaimed) {
                item {
                    Card(
                        onClick = onCollegeBonusClick,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF3C7)),
                        content = WalletScreenSingletons.studentBonusCardContent
                    )
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Recent Transactions", modifier = Modifier.weight(1f), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onViewTransactionsClick, content = WalletScreenSingletons.viewAllButtonText)
                }
            }
            if (recentTransactions.isEmpty()) {
                item(content = WalletScreenSingletons.emptyStateItem)
            } else {
                items(recentTransactions.take(5)) { transaction -> TransactionRow(transaction) }
            }
            item(content = WalletScreenSingletons.spacerItem)
        }
    }
}

/** The app's bottom tabs, with [selected] highlighted. */
@Composable
internal fun PrintBeeBottomBar(selected: BottomTab, onTabSelected: (BottomTab) -> Unit) {
    NavigationBar(containerColor = surfaceWhite) {
        BottomTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selected,
                onClick = { if (tab != selected) onTabSelected(tab) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.title, fontSize = 11.sp) }
            )
        }
    }
}

/** Rupees with two decimals, as the other screens show them. */
internal fun rupees(amount: Double): String = "₹${String.format("%.2f", amount)}"
