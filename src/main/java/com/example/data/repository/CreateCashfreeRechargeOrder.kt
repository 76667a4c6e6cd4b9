package com.example.data.repository

import com.example.data.model.CashfreeOrderResponse
import java.util.concurrent.CancellationException
import retrofit2.Response

suspend fun PrintBeeRepository.createCashfreeRechargeOrder(offerId: Long, amount: Double): Result<CashfreeOrderResponse> {
        if (offerId <= 0L) {
            return Result.failure(IllegalArgumentException("Please select a valid recharge offer."))
        }

        var csrf = sessionManager.csrfToken
        if (csrf.isNullOrBlank()) {
            csrf = fetchWalletCsrf().getOrNull()
        }

        return try {
            var response = apiClient.apiService.createRechargeOrderForm(offerId, amount, offerId.toString(), csrf)
            var error = if (!response.isSuccessful) extractErrorMessage(response) else ""

            if (response.code() == 409 || error.contains("Activate your wallet", ignoreCase = true)) {
                try {
                    activateWallet()
                    // Reads the session token again instead of the local csrf; an empty string is
                    // sent when none is stored.
                    response = apiClient.apiService.createRechargeOrderForm(offerId, amount, offerId.toString(), sessionManager.csrfToken ?: "")
                    if (!response.isSuccessful) error = extractErrorMessage(response)
                } catch (e: Exception) {
                    // A failed activation or retry falls through to the regular response handling
                }
            }

            // Only one retry with a fresh token; if that fetch fails, the original 403 response is
            // handled below.
            if (response.code() == 403) {
                val freshCsrf = fetchWalletCsrf().getOrNull()
                if (!freshCsrf.isNullOrBlank()) {
                    csrf = freshCsrf
                    response = apiClient.apiService.createRechargeOrderForm(offerId, amount, offerId.toString(), csrf)
                }
            }

            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && data != null) {
                val launchUrl = data.checkoutUrl.takeIf { !it.isNullOrBlank() }
                    ?: "https://app.example/mobile/payment.php?topup_order=${data.orderId}"
                sessionManager.savePendingWalletRecharge(data.orderId, amount, 0.0)
                return Result.success(data.copy(launchUrl = launchUrl))
            }

            // This is empty when the first response succeeded, so only status codes decide the
            // branch then.
            val normalized = error
            when {
                response.code() == 429 || normalized.contains("429") || normalized.contains("Too many", ignoreCase = true) -> {
                    Result.failure(Exception("Too many pending recharge requests. Please complete or wait for your active pending payment, or try again in a few minutes."))
                }
                // The 429 check comes first, so an error mentioning both "Too many" and "offer" is
                // reported as rate limiting.
                response.code() == 422 || normalized.contains("offer", ignoreCase = true) -> {
                    // Its result is ignored.
                    fetchRechargeOffers()
                    Result.failure(Exception("This recharge offer has changed or is no longer available. Please select an available offer."))
                }
                else -> Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            // Coroutine cancellation must propagate; without this rethrow, a cancelled call would
            // be reported as a failed recharge.
            if (e is CancellationException) throw e
            Result.failure(Exception("Cashfree recharge initialization failed: ${e.message}"))
        }
    }
