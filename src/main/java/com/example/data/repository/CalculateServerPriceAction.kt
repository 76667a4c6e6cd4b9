/*
 * Gets a server-side price for a print job described by a job token, paper size, print mode, sides
 * and copies. run checks that the token is 64 hex characters in either case and that the paper is
 * A4 or A3. It then maps the enums to request strings, calls the pricing endpoint and logs a
 * diagnostic line. A 422 saying the document is not ready for pricing triggers one processDocument
 * call and one repeat of the pricing call. Success requires a positive, finite total; every other
 * outcome becomes a failed Result, except cancellation, which is rethrown.
 */
package com.example.data.repository

import android.util.Log
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationRequest
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintMode
import com.example.data.model.ProcessDocumentRequest
import com.example.data.model.Sides
import java.util.concurrent.CancellationException

internal class CalculateServerPriceAction(
    private val jobToken: String,
    private val paperSize: PaperSize,
    private val mode: PrintMode,
    private val sides: Sides,
    private val repository: PrintBeeRepository,
    private val copies: Int
) {
    suspend fun run(): Result<PriceCalculationResponse> {
        val hex64Regex = Regex("^[a-fA-F0-9]{64}$")
        if (!jobToken.matches(hex64Regex)) return Result.failure(IllegalArgumentException("Invalid job token format. A 64-character hexadecimal token is required."))
        if (paperSize != PaperSize.A4 && paperSize != PaperSize.A3) return Result.failure(IllegalArgumentException("Unsupported paper size. Only A4 and A3 paper sizes are supported."))
        // Only A3 and A4 can reach this point, so any value other than A3 is sent as "A4".
        val paperVal = if (paperSize == PaperSize.A3) "A3" else "A4"
        // Every mode other than COLOR is sent as "bw", and every sides value other than DOUBLE is
        // sent as "single".
        val modeVal = if (mode == PrintMode.COLOR) "color" else "bw"
        val sidesVal = if (sides == Sides.DOUBLE) "double" else "single"
        return try {
            val apiService = repository.apiClient.apiService
            var response = apiService.calculatePrice(PriceCalculationRequest(jobToken, paperVal, modeVal, sidesVal, copies))
            // Stays empty while the call succeeds. It feeds both the log line and the final
            // failure message.
            var errorMsg = if (!response.isSuccessful) repository.extractErrorMessage(response) else ""
            val code = response.code()
            // Only whether an auth cookie exists is logged, never its value.
            val hasAuthCookie = repository.apiClient.cookieJar.hasAuthCookie()
            Log.d("PrintBeeDiagnostics", "Pricing Request: Status=$code, Endpoint=price.php, Paper=$paperVal, Mode=$modeVal, Sides=$sidesVal, Copies=$copies, ValidJobToken=true, AuthCookiePresent=$hasAuthCookie, ServerError='${if (errorMsg.isBlank()) "none" else errorMsg}'")
            // Document not processed yet: process it, then retry pricing once; failures here fall through to the original response.
            if (code == 422 && errorMsg.contains("not ready for pricing", ignoreCase = true)) {
                try {
                    val procResp = apiService.processDocument(ProcessDocumentRequest(jobToken))
                    if (procResp.isSuccessful) {
                        response = apiService.calculatePrice(PriceCalculationRequest(jobToken, paperVal, modeVal, sidesVal, copies))
                        // errorMsg is replaced only when the retry fails. If processing fails, the
                        // first 422 response and its message are the ones reported.
                        if (!response.isSuccessful) errorMsg = repository.extractErrorMessage(response)
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val data = body.data
                // The total must be positive and finite even when the body reports success. For
                // example, totalAmount 0.0 or NaN produces the failure branch.
                if (body.isSuccess && data != null && data.totalAmount.isFinite() && data.totalAmount > 0) Result.success(data)
                else Result.failure(Exception(body.displayMessage.ifBlank { "Price calculation failed on server." }))
            } else Result.failure(Exception(errorMsg.ifBlank { repository.extractErrorMessage(response) }))
        } catch (e: Exception) {
            // Cancellation is rethrown so the caller's coroutine stops. Every other exception
            // becomes a failed Result that includes its message.
            if (e is CancellationException) throw e
            Result.failure(Exception("Price calculation request failed: ${e.localizedMessage ?: e.message}"))
        }
    }
}
