/*
 * Summarises a print order from its settings and server price, offers wallet or online payment,
 * and runs the wallet balance check before handing off to the caller. The screen keeps only the
 * chosen method and the refusal message, while the price, wallet and loading flag come from the
 * caller. Pay is disabled until a price exists and while loading. On tap it either calls the
 * online-payment callback, sets a refusal, or clears the refusal and calls the wallet callback. A
 * refusal offers a recharge action until the user switches option or pays.
 */
package com.example.ui.screens.print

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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.data.model.Wallet
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusError
import com.example.ui.theme.SurfaceBackground
import com.example.ui.theme.SurfaceBorder
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.viewmodel.UploadedDocument

/**
 * The order, its server price, and the two ways to pay. A wallet payment is refused here, with a
 * message, when the wallet holds less than the total.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewOrderScreen(
    selectedDoc: UploadedDocument?,
    printMode: PrintMode,
    paperSize: PaperSize,
    sides: Sides,
    copies: Int,
    priceCalculation: PriceCalculationResponse?,
    wallet: Wallet?,
    isLoading: Boolean,
    onPayWithWallet: () -> Unit,
    onPayWithCashfree: () -> Unit,
    onRechargeWallet: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit
) {
    // These use plain remember, not rememberSaveable, so after the activity is recreated the
    // choice returns to the wallet and any refusal disappears.
    var choice by remember { mutableStateOf(PaymentChoice.WALLET) }
    var refusal by remember { mutableStateOf<String?>(null) }
    // Falls back to 0.0 when there is no price. The Pay button is disabled then, so this value is
    // only shown or compared once a price exists.
    val total = priceCalculation?.totalAmount ?: 0.0
    // A missing wallet counts as a zero balance, so with no wallet any positive total is refused
    // for wallet payment.
    val balance = wallet?.displayTotal ?: 0.0

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Review Order", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Go Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = SurfaceWhite)
            )
        },
        containerColor = SurfaceWhite
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // 1. Order summary
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = SurfaceBackground),
                border = CardDefaults.outlinedCardBorder(false).copy(brush = SolidColor(SurfaceBorder))
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(selectedDoc?.name ?: "No document selected", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = TextPrimary, maxLines = 1)
                    // Pages come from the server price first, then the document's estimate, then
                    // 1. With no price and an estimate of 7, the row shows 7.
                    SummaryRow("Pages", "${priceCalculation?.effectivePages ?: selectedDoc?.estimatedPages ?: 1}")
                    SummaryRow("Print Mode", if (printMode == PrintMode.COLOR) "Color" else "Black & White")
                    // Shows the enum constant's name as written.
                    SummaryRow("Paper Size", paperSize.name)
                    SummaryRow("Sides", if (sides == Sides.DOUBLE) "Double Sided" else "Single Sided")
                    SummaryRow("Copies", "$copies")
                    // The rate row is left out entirely until a price has arrived.
                    priceCalculation?.let { SummaryRow("Rate", "₹${String.format("%.2f", it.pricePerPage)}/pg") }
                    HorizontalDivider(color = SurfaceBorder)
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Text("Total", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = TextPrimary, modifier = Modifier.weight(1f))
                        // Without a price, the total reads Price unavailable in the error color.
                        // The same null check disables Pay below.
                        Text(
                            if (priceCalculation != null) "₹${String.format("%.2f", total)}" else "Price unavailable",
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp,
                            color = if (priceCalculation != null) PrintBeePrimary else StatusError,
                            modifier = Modifier.testTag("review_total_amount")
                        )
                    }
                }
            }

            // 2. Payment method
            Text("Payment Method", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = TextPrimary)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Choosing the wallet does not clear an earlier refusal, so the message stays
                // until the next pay attempt or a switch to the other option.
                OptionSelectCard(
                    title = "PrintBee Wallet",
                    subtitle = "Balance ₹${String.format("%.2f", balance)}",
                    isSelected = choice == PaymentChoice.WALLET,
                    modifier = Modifier.weight(1f),
                    onClick = { choice = PaymentChoice.WALLET }
                )
                // Switching to this option clears the refusal, since the balance check runs only
                // in the wallet branch.
                OptionSelectCard(
                    title = "Cashfree",
                    subtitle = "UPI, Cards, Netbanking",
                    isSelected = choice == PaymentChoice.CASHFREE,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        choice = PaymentChoice.CASHFREE
                        refusal = null
                    }
                )
            }

            // The recharge link appears only alongside a refusal. It calls the caller's recharge
            // action without changing the choice.
            refusal?.let {
                Text(it, color = StatusError, fontSize = 13.sp, modifier = Modifier.testTag("review_wallet_refusal"))
                TextButton(onClick = onRechargeWallet) {
                    Text("Recharge Wallet", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
                }
            }

            // 3. Pay
            Button(
                onClick = {
                    if (choice == PaymentChoice.CASHFREE) {
                        // This path skips the balance check. Choosing this option has already
                        // cleared any refusal.
                        onPayWithCashfree()
                    } else if (balance < total) {
                        // A balance exactly equal to the total passes. With balance 80.0 and total
                        // 120.5 the message reads ₹80.00 available and ₹120.50 needed, and no
                        // payment callback runs.
                        refusal = "Insufficient wallet balance: ₹${String.format("%.2f", balance)} available, " +
                            "₹${String.format("%.2f", total)} needed. Recharge your wallet or pay with Cashfree."
                    } else {
                        // Clearing first keeps a refusal from an earlier attempt from staying on
                        // screen during the wallet payment.
                        refusal = null
                        onPayWithWallet()
                    }
                },
                enabled = priceCalculation != null && !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("review_pay_button"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary)
            ) {
                // While loading, the button is disabled and shows a white spinner ahead of its
                // label.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                }
                // The label follows the selected option even before any tap.
                Text(
                    if (choice == PaymentChoice.WALLET) "Pay with Wallet" else "Pay with Cashfree",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                    color = Color.White
                )
            }
            // Cancel is always enabled, including while a payment is loading.
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("Cancel Order", color = TextSecondary)
            }
        }
    }
}

/**
 * The label takes all free width through weight, so values line up at the right edge of the card.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = TextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
