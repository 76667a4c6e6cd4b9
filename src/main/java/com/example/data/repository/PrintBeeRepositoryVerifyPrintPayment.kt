package com.example.data.repository

import com.example.data.model.CashfreeStatusRequest
import com.example.data.model.PrintJob
import com.example.data.model.VerifyPaymentRequest
import java.util.concurrent.CancellationException

suspend fun PrintBeeRepository.verifyPrintPayment(
    job: PrintJob,
    orderId: String,
    paymentSessionId: String
): Result<PrintJob> {
    // A missing token becomes empty here and is then sent as null in the status request.
    val jobToken = job.jobToken ?: ""
    return try {
        // A failed status lookup falls back to the direct verification below
        val statusResponse = try {
            apiClient.getApiService().cashfreeStatus(
                CashfreeStatusRequest(
                    orderId = orderId.ifBlank { null },
                    jobToken = jobToken.ifBlank { null },
                    paymentSessionId = paymentSessionId.ifBlank { null }
                )
            )
        } catch (e: Exception) {
            null
        }
        // Only a successful status response that reports confirmed payment skips the direct
        // verification; anything else falls through to it.
        val statusData = statusResponse?.takeIf { it.isSuccessful }?.body()?.data
        val statusConfirmed = statusData?.isConfirmedPaid == true
        // A print code from the status lookup is used only when payment is confirmed there.
        val statusPrintCode = statusData?.takeIf { statusConfirmed }?.printCode

        var printCode = statusPrintCode.orEmpty()

        val verificationSucceeded = if (statusConfirmed) {
            true
        } else {
            val response = apiClient.getApiService().verifyPrintPayment(
                VerifyPaymentRequest(
                    orderId = orderId,
                    paymentSessionId = paymentSessionId,
                    paymentStatus = "SUCCESS",
                    jobType = "PRINT_JOB"
                )
            )

            if (!response.isSuccessful || response.body() == null) {
                return Result.failure(Exception(extractErrorMessage(response)))
            }

            val body = response.body()!!
            if (!body.isSuccess) {
                return Result.failure(Exception(body.displayMessage))
            }
            printCode = body.data?.printCode?.trim() ?: ""
            true
        }

        if (!verificationSucceeded) {
            return Result.failure(Exception("Payment verification pending or failed. Please check My Prints."))
        }

        // Refresh state
        sessionManager.clearPendingCashfreePayment()
        fetchWalletBalance()
        fetchPrintJobs()

        var updatedPrintCode = printCode
        // The print code is fetched separately only when neither source gave one; a failed fetch
        // leaves it blank.
        if (updatedPrintCode.isBlank()) {
            try {
                val codeResponse = apiClient.getApiService().getPrintCode()
                if (codeResponse.isSuccessful && codeResponse.body()?.data?.printCode != null) {
                    updatedPrintCode = codeResponse.body()!!.data!!.printCode ?: ""
                }
            } catch (e: Exception) {
                // Keep the current code when it can't be fetched
            }
        }

        // A listed job with the same token is returned as is, without the new print code; the
        // locally marked copy is used only when none matches.
        val updatedJob = _printJobs.value.find { it.jobToken == jobToken } ?: job.copy(
            status = "READY_FOR_PRINT",
            paymentMethod = "CASHFREE",
            printCode = updatedPrintCode
        )
        _activePrintJob.value = updatedJob
        Result.success(updatedJob)
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still cancels instead of reporting a failed
        // payment.
        if (e is CancellationException) {
            throw e
        }
        Result.failure(Exception("Payment verification error: ${e.message}"))
    }
}
