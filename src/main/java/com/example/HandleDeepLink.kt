package com.example

import android.content.Intent
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.example.data.session.SessionManager
import com.example.ui.navigation.Screen
import com.example.ui.viewmodel.PrintBeeViewModel

fun MainActivity.handleDeepLink(
    sessionManager: SessionManager,
    viewModel: PrintBeeViewModel,
    deepLinkIntent: State<Intent?>,
    navController: NavHostController
) {
    val intent = deepLinkIntent.value
    val data = intent?.data ?: return
    
    val path = data.path ?: ""
    val host = data.host ?: ""
    val orderId = data.getQueryParameter("order_id") ?: ""
    // A blank "job" parameter falls back to "job_token"
    val jobToken = (data.getQueryParameter("job") ?: "").ifBlank { data.getQueryParameter("job_token") ?: "" }
    
    // Check if this is a wallet recharge return
    val isRechargeReturn = path.contains("wallet-recharge-return") || host == "wallet-recharge-return"
    // Must run before the payment-return test, since any "printbee" scheme link would also match
    // that branch.
    if (isRechargeReturn) {
        val pending = sessionManager.getPendingWalletRecharge()
        // With no pending recharge record, both amounts fall back to 0.0.
        val payAmount = pending?.payAmount ?: 0.0
        val bonusAmount = pending?.bonusAmount ?: 0.0
        
        if (orderId.isNotBlank()) {
            // Returns here even without an order id, so a recharge link never reaches the later
            // branches.
            viewModel.verifyCashfreeRecharge(orderId, "", payAmount, bonusAmount, onSuccess = {
                val credited = payAmount + bonusAmount
                navController.navigate(Screen.PaymentSuccess.createRoute("none", credited)) {
                    popUpTo(Screen.Wallet.route)
                }
            })
        }
        return
    }
    
    // Check if this is a print job payment return
    val isPaymentReturn = path.contains("payment-return") || host == "payment-return" || data.scheme == "printbee"
    if (isPaymentReturn) {
        if (orderId.isNotBlank() || jobToken.isNotBlank()) {
            viewModel.autoVerifyCashfreePayment(orderId, jobToken, onSuccess = { paidJob ->
                navController.navigate(
                    Screen.PaymentSuccess.createRoute(paidJob.printCode, paidJob.totalPrice)
                ) {
                    popUpTo(Screen.Home.route)
                }
            })
        }
        return
    }
    
    // Check if this is a Kiosk Connect QR link
    val isKioskConnect = path.contains("connect") || data.getQueryParameter("token") != null
    if (isKioskConnect) {
        val token = data.getQueryParameter("token")?.trim() ?: ""
        val reservationToken = (data.getQueryParameter("r") 
            ?: data.getQueryParameter("reservation_token"))?.trim() ?: ""
            
        // Validate 64-char hex
        val tokenRegex = Regex("^[a-f0-9]{64}$")
        // Lowercasing first lets uppercase hex pass the lowercase-only pattern.
        val cleanToken = token.lowercase()
        val cleanRToken = reservationToken.lowercase()
        
        if (tokenRegex.matches(cleanToken)) {
            // The reservation token is dropped when it is malformed or identical to the main
            // token.
            val rToken = if (tokenRegex.matches(cleanRToken) && cleanRToken != cleanToken) cleanRToken else null
            // Prefer the server's tokens, falling back to the scanned token and an empty
            // reservation.
            viewModel.connectKiosk(cleanToken, rToken) { session ->
                navController.navigate(
                    Screen.KioskConnected.createRoute(
                        session.qrToken ?: cleanToken,
                        session.reservationToken ?: ""
                    )
                ) {
                    popUpTo(Screen.Home.route)
                }
            }
        }
    }
}
