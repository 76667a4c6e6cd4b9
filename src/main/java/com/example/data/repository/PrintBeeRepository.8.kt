package com.example.data.repository

import android.content.Context
import com.example.data.model.VerifyPaymentRequest
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// This file shows one part of the PrintBeeRepository class. This part holds the
// recharge payment verification flow, which checks the payment form and the
// verify call, refreshes the wallet and transactions, and confirms the order.
// Members used here that live in other parts of the class:
//   suspend fun fetchWalletBalance(): Result<Wallet>
//   suspend fun fetchTransactions(): Result<List<WalletTransaction>>
//   suspend fun fetchWalletCsrf(): Result<String>
class PrintBeeRepository(private val context: Context) {

    private val apiClient = ApiClient.getInstance(context)
    private val sessionManager = SessionManager.getInstance(context)

    // --- STATE FLOWS ---
    private val _wallet = MutableStateFlow(Wallet())
    private val _transactions = MutableStateFlow<List<WalletTransaction>>(emptyList())

    // Confirm top-up credit for a recharge order
    suspend fun verifyRechargePayment(orderId: String, paymentSessionId: String, amount: Double, bonusCredit: Double): Result<Wallet> = withContext(Dispatchers.IO) {
        // 1) Use the session CSRF token, fetching a new one if the session has none
        var csrf = sessionManager.getCsrfToken()
        if (csrf.isNullOrBlank()) {
            val csrfRes = fetchWalletCsrf()
            csrf = csrfRes.getOrNull()
        }

        try {
            // 2) verify-payment-form
            var formResponse = apiClient.apiService.verifyRechargePaymentForm(orderId, csrf ?: "")
            
            // If verify-payment-form fails with 403, fetch a fresh CSRF token and retry
            if (formResponse.code() == 403) {
                // Retry only once. If no fresh token is obtained, the 403 response is kept, fails
                // the success check, and the flow moves on to verify-payment.
                val freshCsrf = fetchWalletCsrf().getOrNull()
                if (!freshCsrf.isNullOrBlank()) {
                    csrf = freshCsrf
                    formResponse = apiClient.apiService.verifyRechargePaymentForm(orderId, freshCsrf)
                }
            }

            if (formResponse.isSuccessful && formResponse.body() != null) {
                val body = formResponse.body()!!
                val data = body.data
                val msg = body.displayMessage
                val creditedSignal = data?.credited == true ||
                    data?.isCredited() == true ||
                    msg.contains("already credited", ignoreCase = true) ||
                    msg.contains("recharge verified and wallet credited", ignoreCase = true)
                // Only an explicit credited == false counts as failure. A null data object or a
                // null flag signals neither way.
                val failedSignal = data?.credited == false ||
                    msg.contains("not confirmed", ignoreCase = true) ||
                    msg.contains("not found", ignoreCase = true)
                
                // A failure signal outranks a credit signal. When neither is present, control
                // falls through to the next step instead of returning.
                if (creditedSignal && !failedSignal) {
                    sessionManager.clearPendingWalletRecharge()
                    // The fetch results are ignored. Success is returned with the current _wallet
                    // value even if these refreshes fail.
                    fetchWalletBalance()
                    fetchTransactions()
                    return@withContext Result.success(_wallet.value)
                } else if (failedSignal) {
                    return@withContext Result.failure(Exception("Payment not completed or cancelled."))
                }
            }

            // 3) Fallback: call verify-payment
            val verifyReq = VerifyPaymentRequest(
                orderId = orderId,
                paymentSessionId = paymentSessionId,
                status = "SUCCESS",
                paymentType = "WALLET_RECHARGE"
            )
            // Reached when the form call failed, returned no body, or gave neither signal.
            val response = apiClient.apiService.verifyRechargePayment(verifyReq)
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val data = body.data
                val msg = body.displayMessage
                val creditedSignal = data?.credited == true ||
                    data?.isCredited() == true ||
                    msg.contains("already credited", ignoreCase = true) ||
                    msg.contains("recharge verified and wallet credited", ignoreCase = true)
                val failedSignal = data?.credited == false ||
                    msg.contains("not confirmed", ignoreCase = true) ||
                    msg.contains("not found", ignoreCase = true)
                
                if (creditedSignal && !failedSignal) {
                    sessionManager.clearPendingWalletRecharge()
                    fetchWalletBalance()
                    fetchTransactions()
                    return@withContext Result.success(_wallet.value)
                } else if (failedSignal) {
                    return@withContext Result.failure(Exception("Payment not completed or cancelled."))
                }
            }
            
            // 4) Final check: refresh the wallet and look for a matching transaction
            fetchWalletBalance()
            val transResult = fetchTransactions()
            // The match is a case-insensitive substring of referenceId. A null referenceId never
            // matches, and a failed fetch counts as not credited.
            val isCredited = transResult.getOrNull()?.any { 
                it.referenceId?.contains(orderId, ignoreCase = true) == true
            } ?: false
            
            if (isCredited) {
                // Clear the pending recharge only once a credit is confirmed, so an unconfirmed
                // order stays pending for another verify attempt.
                sessionManager.clearPendingWalletRecharge()
                return@withContext Result.success(_wallet.value)
            }
            
            // Neither endpoint gave a decisive answer and no matching transaction was found.
            Result.failure(Exception("Payment status could not be confirmed. Please verify again."))
        } catch (e: Exception) {
            // Rethrow cancellation so a cancelled caller stops here and the cancellation is not
            // turned into a failed Result.
            if (e is CancellationException) throw e
            // Checks only the last transactions already held in _transactions. No network call is
            // made here.
            val isCredited = _transactions.value.any { it.referenceId?.contains(orderId, ignoreCase = true) == true }
            if (isCredited) {
                sessionManager.clearPendingWalletRecharge()
                Result.success(_wallet.value)
            } else {
                Result.failure(Exception("Payment status could not be confirmed. Please verify again."))
            }
        }
    }
}
