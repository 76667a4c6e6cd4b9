package com.example.data.repository

import com.example.data.model.CashfreeLaunchRequest
import com.example.data.model.CashfreeOrderRequest
import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.PrintJob

import java.util.concurrent.CancellationException

class PrintBeeRepository {
    suspend fun createCashfreePrintOrder(job: PrintJob): Result<CashfreeOrderResponse> {
        val hex64Regex = "^[a-fA-F0-9]{64}$".toRegex()
        val tokenToUse = job.jobToken ?: ""

        // The token must be exactly 64 hex characters; a null token becomes empty and is rejected
        // here before any network call.
        if (tokenToUse.isBlank() || !hex64Regex.matches(tokenToUse)) {
            return Result.failure(IllegalArgumentException("Valid 64-character hexadecimal job_token is required for Cashfree print payment."))
        }

        return try {
            val apiService = apiClient.apiService

            val orderResponse = apiService.createPrintPayment(CashfreeOrderRequest(jobToken = tokenToUse))
            val orderBody = if (orderResponse.isSuccessful) orderResponse.body()?.data else null
            val order = orderBody ?: return Result.failure(Exception(extractErrorMessage(orderResponse)))

            // A blank checkout URL counts as missing, which triggers the launch request below.
            var launchUrl = order.checkoutUrl?.takeIf { !it.isBlank() }
            if (launchUrl.isNullOrBlank()) {
                // A failed launch call is ignored; the fallback payment page is used instead.
                try {
                    val launchResponse = apiService.cashfreeLaunch(
                        CashfreeLaunchRequest(
                            jobToken = tokenToUse,
                            orderId = order.orderId
                        )
                    )
                    if (launchResponse.isSuccessful && launchResponse.body()?.data?.checkoutUrl != null) {
                        launchUrl = launchResponse.body()!!.data!!.checkoutUrl
                    }
                } catch (e: Exception) {
                }
            }
            // Used only when neither the order nor the launch call gave a URL.
            val finalCheckoutUrl = launchUrl ?: "https://pay.example/mobile/payment.php?job=$tokenToUse"
            val updatedOrder = order.copy(jobToken = tokenToUse, checkoutUrl = finalCheckoutUrl)
            // The active order and the saved pending payment both carry the validated token and
            // final URL.
            _activeCashfreeOrder.value = updatedOrder

            sessionManager.savePendingCashfreePayment(
                orderId = updatedOrder.orderId,
                jobToken = tokenToUse,
                displayAmount = updatedOrder.displayAmount
            )

            Result.success(updatedOrder)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops; turning it into a failure
            // Result would hide the cancel.
            if (e is CancellationException) throw e
            Result.failure(Exception("Cashfree print order failed: ${e.message}"))
        }
    }

}
