/*
 * Shows the amount and order of a pending payment, lets the user pick a payment method, and passes
 * the order's checkout link and its order and session ids to the caller's callbacks. The caller
 * owns the order, the loading flag and what happens after verification. The screen keeps only two
 * values in saveable state: the selected method and whether a check was started. Both actions stay
 * disabled until an order exists and nothing is loading. The not-confirmed warning appears only
 * after the caller sets isLoading back to false.
 */
package com.example.ui.screens.payment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CashfreeOrderResponse
import com.example.ui.screens.print.OptionSelectCard
import com.example.ui.theme.PrintBeePrimary
import com.example.ui.theme.StatusWarning
import com.example.ui.theme.SurfaceWhite
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Opens the order's checkout page and asks for verification. A successful check leaves this
 * screen through the caller; while still here after a check has finished, the payment is shown
 * as not confirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CashfreeCheckoutScreen(
    order: CashfreeOrderResponse?,
    purpose: String,
    fallbackAmount: Double,
    isLoading: Boolean,
    onOpenCheckout: (url: String) -> Unit,
    onVerified: (orderId: String, sessionId: String) -> Unit,
    onBack: () -> Unit
) {
    // rememberSaveable keeps the chosen method across configuration changes and process
    // recreation, and UPI_GPAY is the starting choice.
    var method by rememberSaveable { mutableStateOf(CashfreeMethod.UPI_GPAY) }
    // Becomes true on the first Verify tap and is never reset here, so it stays set as long as
    // this screen's saved state lives.
    var checked by rememberSaveable { mutableStateOf(false) }
    // With no order, or an order amount of zero or less, the caller's amount is used: a
    // displayAmount of 0.0 with fallbackAmount 120.0 shows ₹120.00.
    val amount = order?.displayAmount?.takeIf { it > 0.0 } ?: fallbackAmount

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Checkout", fontWeight = FontWeight.Bold) },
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
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Any purpose other than the exact string WALLET_RECHARGE is labelled as a print
            // payment.
            Text(
                if (purpose == "WALLET_RECHARGE") "Wallet Recharge" else "Print Payment",
                color = TextSecondary,
                fontSize = 14.sp
            )
            // Formats with two decimals in the default locale, so an amount of 99.5 shows as
            // ₹99.50.
            Text(
                "₹${String.format("%.2f", amount)}",
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary,
                modifier = Modifier.testTag("checkout_amount")
            )
            // With no order, the id line is replaced by a status line that tells "still loading"
            // apart from "no order at all".
            if (order != null) {
                Text("Order ${order.orderId}", color = TextSecondary, fontSize = 12.sp)
            } else {
                Text(
                    if (isLoading) "Preparing your payment order…" else "No payment order yet.",
                    color = TextSecondary,
                    fontSize = 14.sp
                )
            }

            Text("Pay with", fontWeight = FontWeight.Bold, fontSize = 15.sp, color = TextPrimary)
            // Shows one card per enum entry, in declaration order. The exhaustive when below needs
            // a new branch whenever an entry is added. Cards and netbanking get a checkout-page
            // subtitle, and every other entry is labelled as a UPI app.
            CashfreeMethod.entries.forEach { m ->
                OptionSelectCard(
                    title = when (m) {
                        CashfreeMethod.UPI_GPAY -> "Google Pay (UPI)"
                        CashfreeMethod.UPI_PHONEPE -> "PhonePe (UPI)"
                        CashfreeMethod.UPI_PAYTM -> "Paytm (UPI)"
                        CashfreeMethod.CARDS -> "Credit / Debit Card"
                        CashfreeMethod.NETBANKING -> "Netbanking"
                    },
                    subtitle = if (m == CashfreeMethod.CARDS || m == CashfreeMethod.NETBANKING) "On the secure checkout page" else "UPI app",
                    isSelected = method == m,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { method = m }
                )
            }

            // Hands the order's checkout URL to the caller. The lambda does nothing when order is
            // null, a case the enabled flag already blocks.
            Button(
                onClick = { order?.let { onOpenCheckout(it.checkoutUrl.orEmpty()) } },
                enabled = order != null && !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = PrintBeePrimary)
            ) {
                Text("Open Checkout", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            OutlinedButton(
                onClick = {
                    order?.let {
                        // The flag is set before the callback runs. When the caller's check ends
                        // and isLoading drops back to false, the warning below can then appear.
                        checked = true
                        onVerified(it.orderId, it.paymentSessionId)
                    }
                },
                enabled = order != null && !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp)
            ) {
                // While loading, a small spinner sits before the label inside the same button.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = PrintBeePrimary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text("Verify Payment", color = PrintBeePrimary, fontWeight = FontWeight.SemiBold)
            }

            // The warning stays hidden while isLoading is true, so it never shows during a check.
            // If the caller leaves this screen on success, the warning is only ever seen after a
            // check that did not confirm.
            if (checked && !isLoading) {
                Text(
                    "Payment not confirmed yet. Complete the payment on the checkout page, then tap Verify Payment again.",
                    color = StatusWarning,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.testTag("checkout_not_confirmed")
                )
            }
            // Adds a small gap after the last item, on top of the 14dp column spacing, so the
            // scrolled content does not end flush with the padding.
            Spacer(Modifier.height(4.dp))
        }
    }
}
