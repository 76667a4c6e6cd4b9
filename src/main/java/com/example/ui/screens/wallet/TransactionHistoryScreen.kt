package com.example.ui.screens.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.WalletTransaction
import com.example.ui.theme.statusSuccessDark
import com.example.ui.theme.surfaceBackground
import com.example.ui.theme.surfaceBorder
import com.example.ui.theme.surfaceWhite
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/** Every wallet transaction, in the order given. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionHistoryScreen(
    transactions: List<WalletTransaction>,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Transaction History", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = { IconButton(onClick = onBack, content = WalletScreenSingletons.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)
            )
        },
        containerColor = surfaceBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (transactions.isEmpty()) {
                item(content = WalletScreenSingletons.emptyStateItem)
            } else {
                items(transactions) { transaction -> TransactionRow(transaction) }
            }
        }
    }
}

/** One transaction: title, date and status on the left, the signed amount on the right. */
@Composable
internal fun TransactionRow(transaction: WalletTransaction) {
    val date = transaction.date.ifBlank { transaction.createdAt ?: transaction.timestamp ?: "" }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceWhite),
        border = CardDefaults.outlinedCardBorder().copy(brush = SolidColor(surfaceBorder))
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(transaction.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (date.isNotBlank()) Text(date, color = textMuted, fontSize = 11.sp)
                if (!transaction.status.equals("SUCCESS", ignoreCase = true)) {
                    Text(transaction.status, color = textSecondary, fontSize = 11.sp)
                }
            }
            Text(
                (if (transaction.isCredit) "+" else "-") + rupees(kotlin.math.abs(transaction.amount)),
                color = if (transaction.isCredit) statusSuccessDark else Color(0xFFB91C1C),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
