package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.CreatePrintOrderRequest
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintJob
import com.example.data.model.PrintJobStatus
import com.example.data.model.PrintMode
import com.example.data.model.SendEmailOtpResponse
import com.example.data.model.SendWhatsappOtpResponse
import com.example.data.model.Sides
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Suspending calls that create print orders, verify payments, upload documents, calculate
// prices and send or verify registration OTPs. Each call runs its work on the IO dispatcher.
class PrintBeeRepository(
    private val context: Context,
    private val api: PrintBeeApiService,
    private val printerApi: PassiveApiService,
    private val authDataStore: AuthDataStore
) {
    suspend fun createCashfreePrintOrder(job: PrintJob): Result<CashfreeOrderResponse> = withContext(Dispatchers.IO) {
        try {
            // With no stored token this fails before any request is built.
            val token = authDataStore.getAccessToken() ?: return@withContext Result.failure(IOException("User not authenticated."))

            // Matched case-insensitively, so "Xerox" and "XEROX" both use shopId. A xerox job with
            // no shopId sends an empty identifier. Any other type falls back to the printer name,
            // or a fixed label when that is null.
            val ownerIdentifier = when (job.printerType.lowercase()) {
                "xerox" -> job.shopId ?: ""
                else -> job.printerName ?: "Runner/City Printer"
            }

            val request = CreatePrintOrderRequest(
                ownerType = job.printerType,
                ownerIdentifier = ownerIdentifier,
                mode = job.printMode.name,
                paperSize = job.paperSize.name,
                sides = job.sides.name,
                copies = job.copies,
                amount = job.totalPrice,
                pageCount = job.pageCount,
                itemId = job.itemId,
                jobToken = job.jobToken
            )

            // Adds the prefix only when it is missing, so a stored token with or without "Bearer "
            // yields exactly one prefix.
            val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"
            val response = api.createPrintOrder(authHeader, request)

            // A 2xx reply with an empty body is still a failure. Only the status code goes into
            // the error message.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(IOException("Backend error: ${response.code()}"))
            }
        } catch (e: Exception) {
            // Any exception, from the token store, the network or parsing, is returned as a
            // failure rather than thrown.
            Result.failure(e)
        }
    }

    suspend fun verifyPrintPayment(job: PrintJob, orderId: String, paymentSessionId: String): Result<PrintJob> = withContext(Dispatchers.IO) {
        try {
            val token = authDataStore.getAccessToken() ?: return@withContext Result.failure(IOException("User not authenticated."))
            val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"

            val jobId = job.id
            if (jobId == null) {
                // With no job id there is nothing to verify against, so no request is made. The
                // same job comes back marked VERIFYING, and this result is a success, not a
                // failure.
                return@withContext Result.success(job.copy(status = PrintJobStatus.VERIFYING))
            }

            val response = api.verifyPrintPayment(
                authorization = authHeader,
                jobId = jobId,
                request = mapOf(
                    "orderId" to orderId,
                    "paymentSessionId" to paymentSessionId
                )
            )

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(IOException("Verification failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Opens the file with the context passed in, not the one held by the repository.
     */
    suspend fun uploadDocument(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String,
        onProgress: ((Long, Long) -> Unit)? = null
    ): Result<PrintJob> = withContext(Dispatchers.IO) {
        try {
            val contentResolver = context.contentResolver
            val inputStream = contentResolver.openInputStream(uri) ?: return@withContext Result.failure(Exception("Could not open input stream"))

            // The whole document is read into memory before the request is built.
            val bytes = inputStream.use { it.readBytes() }

            val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
            // The multipart field name is "file", and the given fileName is sent as the part's
            // filename.
            val filePart = MultipartBody.Part.createFormData("file", fileName, requestBody)

            val response = api.uploadPrintSource(filePart)

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(IOException("Upload failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun calculateServerPrice(jobToken: String, pageCount: Int, mode: PrintMode, paperSize: PaperSize, sides: Sides, copies: Int): Result<PriceCalculationResponse> = withContext(Dispatchers.IO) {
        try {
            val token = authDataStore.getAccessToken() ?: return@withContext Result.failure(IOException("User not authenticated."))
            val authHeader = if (token.startsWith("Bearer ")) token else "Bearer $token"

            val response = api.getServerPrice(
                authorization = authHeader,
                jobToken = jobToken,
                mode = mode.name,
                paperSize = paperSize.name,
                sides = sides.name,
                copies = copies
            )

            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(IOException("Pricing API failed: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The registration OTP calls send no authorization header because they run before the user has
     * a token.
     */
    suspend fun sendRegistrationEmailOtp(email: String, name: String? = null, mobile: String? = null): Result<SendEmailOtpResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.sendEmailOtp(email = email, name = name, mobile = mobile)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(IOException("Failed to send email OTP: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun verifyRegistrationEmailOtp(email: String, otp: String, mobile: String? = null, otpId: Int? = null): Result<String> = withContext(Dispatchers.IO) {
        try {
            val response = api.verifyEmailOtp(email = email, otp = otp, mobile = mobile, otpId = otpId)
            if (response.isSuccessful && response.body() != null) {
                // A successful reply without emailVerificationToken is still a failure, so callers
                // always get a usable token on success.
                val token = response.body()!!.emailVerificationToken
                if (token != null) {
                    Result.success(token)
                } else {
                    Result.failure(IOException("Email token is missing from server response."))
                }
            } else {
                // Uses the "message" field of a JSON error body when there is one. A missing body,
                // a body that is not JSON or a missing field all fall back to a message with the
                // HTTP code.
                val errorMsg = try {
                    val errString = response.errorBody()?.string()
                    if (errString != null) {
                        val jsonObj = org.json.JSONObject(errString)
                        jsonObj.optString("message", "OTP verification failed: ${response.code()}")
                    } else {
                        "OTP verification failed: ${response.code()}"
                    }
                } catch (e: Exception) {
                    "OTP verification failed: ${response.code()}"
                }
                Result.failure(IOException(errorMsg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendRegistrationWhatsappOtp(email: String, mobile: String, emailToken: String? = null, otpId: Int? = null, name: String? = null): Result<SendWhatsappOtpResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.sendWhatsappOtp(email = email, mobile = mobile, name = name, emailToken = emailToken, otpId = otpId)
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(IOException("Failed to send WhatsApp OTP: ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
