/*
 * Wraps the app's backend calls for sign-up and OTP steps, password reset, wallet activation and
 * top-up, print upload and payment, print-code lookup, kiosk release and college verification, and
 * turns each response into a Kotlin Result with a readable message. Data that reads return is also
 * published into private MutableStateFlows, which the UI observes through read-only views, so the
 * wallet, transactions, job list and active job are shared state that many methods write. The
 * signed-in user, the CSRF token and pending payment markers live in SessionManager. The
 * form-encoded wallet calls need that token, so they fetch it through fetchWalletCsrf when it is
 * missing and retry once on HTTP 403. Error bodies are decoded by extractErrorMessage, and several
 * flows fall back from one endpoint to another before reporting failure.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.data.model.AuthSession
import com.example.data.model.CashfreeLaunchRequest
import com.example.data.model.CashfreeOrderRequest
import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.CashfreeStatusRequest
import com.example.data.model.CollegeStatusResponse
import com.example.data.model.ForgotPasswordRequest
import com.example.data.model.KioskBeginCodeData
import com.example.data.model.KioskClaimData
import com.example.data.model.KioskClaimRequest
import com.example.data.model.KioskConfirmData
import com.example.data.model.KioskConnectData
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.ProcessDocumentRequest
import com.example.data.model.RechargeOffer
import com.example.data.model.RegisterRequest
import com.example.data.model.SendEmailOtpRequest
import com.example.data.model.SendEmailOtpResponse
import com.example.data.model.SendOtpRequest
import com.example.data.model.SendOtpResponse
import com.example.data.model.SendWhatsappOtpRequest
import com.example.data.model.SendWhatsappOtpResponse
import com.example.data.model.Sides
import com.example.data.model.User
import com.example.data.model.VerifyEmailOtpRequest
import com.example.data.model.VerifyPaymentRequest
import com.example.data.model.VerifyResetOtpRequest
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.data.network.ApiClient
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import com.example.util.MobileUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Both collaborators are internal rather than private, so code in the same module that is handed
 * this repository (the kiosk, pricing and wallet-payment helpers receive this@PrintBeeRepository)
 * can reach the API service and the session.
 */
class PrintBeeRepository(
    internal val apiClient: ApiClient,
    internal val sessionManager: SessionManager
) {

    // Observable States
    internal val _wallet = MutableStateFlow(Wallet(0.0, 0.0, 0.0, 0.0))
    /**
     * The wallet starts as four zero amounts until fetchWalletBalance or the REST branch of
     * activateWallet stores a server value. _wallet is internal so module code can write it, while
     * observers only get this read-only view.
     */
    val wallet: StateFlow<Wallet> = _wallet.asStateFlow()

    /**
     * The list is replaced wholesale by fetchTransactions, and by fetchWalletBalance only when the
     * balance response carries a non-empty list. verifyRechargePayment also scans it for an order
     * reference when the network fails.
     */
    private val _transactions = MutableStateFlow<List<WalletTransaction>>(emptyList())
    val transactions: StateFlow<List<WalletTransaction>> = _transactions.asStateFlow()

    /**
     * The last job list from getPrintJobs, written by fetchPrintJobs and by step 4 of
     * fetchActivePrintJob. verifyPrintPayment looks the paid job up here by its job token after
     * refreshing.
     */
    internal val _printJobs = MutableStateFlow<List<PrintJob>>(emptyList())
    val printJobs: StateFlow<List<PrintJob>> = _printJobs.asStateFlow()

    // Active Cashfree Order for UI observation
    private val _activeCashfreeOrder = MutableStateFlow<CashfreeOrderResponse?>(null)
    /**
     * Written only by createCashfreePrintOrder, with the resolved checkout URL and job token
     * filled in. No method in this class resets it to null.
     */
    val activeCashfreeOrder: StateFlow<CashfreeOrderResponse?> = _activeCashfreeOrder.asStateFlow()

    internal val _activePrintJob = MutableStateFlow<PrintJob?>(null)
    /**
     * The job the UI treats as current. fetchPrintJobs only auto-picks a job from the list while
     * this is null, so a job set by the setters, by an upload or by the print-code lookup survives
     * a list refresh.
     */
    val activePrintJob: StateFlow<PrintJob?> = _activePrintJob.asStateFlow()

    private val _rechargeOffers = MutableStateFlow<List<RechargeOffer>>(emptyList())
    /**
     * Starts empty and holds whatever fetchRechargeOffers last parsed. A failed HTTP response
     * leaves it unchanged and returns it as a success.
     */
    val rechargeOffers: StateFlow<List<RechargeOffer>> = _rechargeOffers.asStateFlow()


    // Default recharge offers
    val defaultOffers = listOf(
        RechargeOffer(id = 1, title = "Pay ₹1, get ₹11", payPaise = 100, bonusPaise = 1000, totalCreditPaise = 1100, tag = "BEST OFFER"),
        RechargeOffer(id = 2, title = "Popular ₹20 Top-up", payPaise = 2000, bonusPaise = 0, totalCreditPaise = 2000, tag = "POPULAR", isPopular = true),
        RechargeOffer(id = 3, title = "Extra Value ₹50", payPaise = 5000, bonusPaise = 0, totalCreditPaise = 5000, tag = "EXTRA VALUE"),
        RechargeOffer(id = 4, title = "Best Deal ₹100", payPaise = 10000, bonusPaise = 0, totalCreditPaise = 10000, tag = "BEST DEAL")
    )

    /**
     * Reads the error body once and prefers the server's own wording. When both message and error
     * are present and differ they are joined, and a code is appended: {"message":"Bad
     * offer","error":"E1","code":"42"} becomes "Bad offer (E1) [Code: 42]". If the body is blank,
     * is not a JSON object, has none of the four fields, or reading it throws, a fixed sentence
     * for the HTTP status is used instead. Because the body stream is consumed here, a second call
     * on the same response finds no body and falls back to the status text.
     */
    internal fun extractErrorMessage(response: Response<*>): String {
        return try {
            val errorBodyStr = response.errorBody()?.string()
            if (!errorBodyStr.isNullOrBlank()) {
                // A body that is not a JSON object, such as an HTML error page, parses to null
                // here and takes the status-code branch below.
                val json = try { JSONObject(errorBodyStr) } catch (e: Exception) { null }
                if (json != null) {
                    // optString gives an empty string for a missing key, so takeIf turns absent
                    // and blank fields alike into null.
                    val message = json.optString("message").takeIf { it.isNotBlank() }
                    val error = json.optString("error").takeIf { it.isNotBlank() }
                    val code = json.optString("code").takeIf { it.isNotBlank() }
                    val details = json.optString("details").takeIf { it.isNotBlank() }

                    // Order of preference is message with error, then message alone, then error,
                    // then details. For example {"error":"locked"} yields "locked", and
                    // {"message":"X","error":"X"} yields just "X" because the two are equal.
                    val combinedMsg = when {
                        !message.isNullOrBlank() && !error.isNullOrBlank() && message != error -> "$message ($error)"
                        !message.isNullOrBlank() -> message
                        !error.isNullOrBlank() -> error
                        !details.isNullOrBlank() -> details
                        else -> null
                    }
                    
                    // The code is appended only when some message was found. A body holding
                    // nothing but a code still falls to the status text.
                    if (combinedMsg != null) {
                        if (code != null) "$combinedMsg [Code: $code]" else combinedMsg
                    } else {
                        // This status table is repeated in the three other fallback branches.
                        // Codes outside it, such as 400 or 503, give "Request failed with status
                        // 400." and so on.
                        when (response.code()) {
                            401 -> "Authentication required or session expired."
                            404 -> "Requested resource not found on server."
                            409 -> "Resource state conflict or already processed."
                            410 -> "This print job has expired. Please upload the document again."
                            422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                            500 -> "PrintBee server error. Please try again later."
                            else -> "Request failed with status ${response.code()}."
                        }
                    }
                } else {
                    when (response.code()) {
                        401 -> "Authentication required or session expired."
                        404 -> "Requested resource not found on server."
                        409 -> "Resource state conflict or already processed."
                        410 -> "This print job has expired. Please upload the document again."
                        422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                        500 -> "PrintBee server error. Please try again later."
                        else -> "Request failed with status ${response.code()}."
                    }
                }
            } else {
                when (response.code()) {
                    401 -> "Authentication required or session expired."
                    404 -> "Requested resource not found on server."
                    409 -> "Resource state conflict or already processed."
                    410 -> "This print job has expired. Please upload the document again."
                    422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                    500 -> "PrintBee server error. Please try again later."
                    else -> "Request failed with status ${response.code()}."
                }
            }
        } catch (e: Exception) {
            // An exception while reading or parsing the body lands here, so the caller still gets
            // a status-based sentence instead of a thrown error.
            when (response.code()) {
                401 -> "Authentication required or session expired."
                404 -> "Requested resource not found on server."
                409 -> "Resource state conflict or already processed."
                410 -> "This print job has expired. Please upload the document again."
                422 -> "Validation failed (HTTP 422). Please verify selected options or document state."
                500 -> "PrintBee server error. Please try again later."
                else -> "Request failed with status ${response.code()}."
            }
        }
    }

    // --- Auth Flow ---

    suspend fun login(identifier: String, password: String): Result<User> = loginWith(identifier, password)

    /**
     * Success needs two layers: an HTTP 2xx with a parsed body, then an envelope whose isSuccess
     * flag is set and whose data is present. An envelope failure uses its displayMessage, or a
     * default when that is blank. A non-2xx goes through extractErrorMessage. Exceptions are
     * wrapped with a "Network error" prefix.
     */
    suspend fun sendRegistrationOtp(name: String, mobile: String, email: String): Result<SendOtpResponse> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.sendOtp(SendOtpRequest(name, mobile, email))
            if (response.isSuccessful && response.body() != null) {
                val baseResp = response.body()!!
                if (baseResp.isSuccess && baseResp.data != null) {
                    Result.success(baseResp.data)
                } else {
                    Result.failure(Exception(baseResp.displayMessage.ifBlank { "Failed to send registration OTP." }))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Network error while sending OTP: ${e.message}"))
        }
    }

    /**
     * Names and mobile are trimmed and the email is trimmed and lowercased; the password is sent
     * as given. Unlike verifyEmailOtp and completeRegistrationWithProofs, this path does not store
     * a session, so the returned user is not signed in locally.
     */
    suspend fun register(
        name: String, mobile: String, email: String,
        password: String, otpId: Int? = null, otp: String? = null
    ): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.register(
                RegisterRequest(
                    name = name.trim(), mobile = mobile.trim(),
                    email = email.trim().lowercase(),
                    password = password, otpId = otpId, otp = otp
                )
            )
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.isSuccess && body.data != null) {
                    Result.success(body.data)
                } else {
                    val errMsg = body.displayMessage.takeIf { !it.isBlank() }
                        ?: "Registration failed."
                    Result.failure(Exception(errMsg))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Registration failed: ${e.message}"))
        }
    }

    /**
     * On an envelope success the user is saved to SessionManager even when the server sends no
     * session object. In that case a minimal user is built from the email argument and marked
     * email-verified, so the caller always gets a user on success.
     */
    suspend fun verifyEmailOtp(email: String, otp: String, mobile: String? = null, otpId: Int? = null): Result<User> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.verifyEmailOtp(
                VerifyEmailOtpRequest(email = email.trim(), mobile = mobile?.trim(), otpId = otpId, otp = otp.trim())
            )
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                if (body.isSuccess) {
                    val session: AuthSession? = body.data
                    // Without a returned session, fall back to a user built from the verified email
                    val user = session?.user ?: User(email = email, isEmailVerified = true)
                    sessionManager.saveSession(user)
                    Result.success(user)
                } else {
                    val errMsg = body.displayMessage.takeIf { !it.isBlank() }
                        ?: "Invalid or expired OTP."
                    Result.failure(Exception(errMsg))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(Exception("OTP verification error: ${e.message}"))
        }
    }

    /**
     * Delegates to sendForgotPasswordLink, so it inherits that method's behaviour of reporting
     * success on every path except cancellation.
     */
    suspend fun requestPasswordResetOtp(email: String): Result<String> =
        withContext(Dispatchers.IO) {
            sendForgotPasswordLink(email)
        }

    /**
     * Step 2: verify OTP.
     */
    suspend fun verifyPasswordResetOtp(
        email: String,
        otp: String
    ): Result<String> {
        // Input is normalised before the length check, so " 123456 " passes while "12345" is
        // rejected locally without a network call. Only the length is checked, not that the
        // characters are digits.
        val safeEmail = email.trim().lowercase()
        val safeOtp = otp.trim()

        if (safeOtp.length != 6) {
            return Result.failure(IllegalArgumentException("Please enter the 6-digit OTP code."))
        }

        return try {
            val response = apiClient.apiService.verifyResetOtp(
                VerifyResetOtpRequest(
                    email = safeEmail,
                    otp = safeOtp
                )
            )

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!

                // The server's wording is preferred for both outcomes; the fixed sentences appear
                // only when displayMessage is blank.
                if (body.isSuccess) {
                    Result.success(body.displayMessage.ifBlank { "Code verified successfully." })
                } else {
                    Result.failure(Exception(body.displayMessage.ifBlank { "Invalid or expired OTP code." }))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Verification failed: ${e.message}"))
        }
    }

    /**
     * Step 3: reset password.
     */
    suspend fun resetPassword(
        email: String,
        otp: String,
        newPass: String,
        confirmPass: String?,
    ): Result<String> =
        resetPasswordFlow(newPass, confirmPass ?: newPass, email, otp)

    /**
     * The result is a success on every path except coroutine cancellation, which is rethrown.
     * Failed requests and exceptions end with the generic sentence, so callers cannot tell from
     * the result whether the email exists or the request got through. The form endpoint is tried
     * first with the session CSRF token, with one retry on 403 using a fresh token. The JSON
     * endpoint is used only when the form call does not succeed with a body.
     */
    suspend fun sendForgotPasswordLink(email: String): Result<String> {
        val normalizedEmail = email.trim().lowercase()

        // Built up front so that every fall-through path, including a swallowed exception, returns
        // the same message.
        val generic = Result.success(
            "If an account exists, a reset link has been sent to $normalizedEmail"
        )

        var csrf: String? = sessionManager.csrfToken
        // fetchWalletCsrf also saves the token it gets into SessionManager, so later form calls
        // can reuse it without another fetch.
        if (csrf.isNullOrBlank()) {
            csrf = fetchWalletCsrf().getOrNull()
        }

        try {
            // Form-encoded request first; on 403 retry once with a freshly fetched CSRF token.
            var response = apiClient.apiService
                .sendForgotPasswordLinkForm(normalizedEmail, csrf.orEmpty())

            // Only one retry is made, and only when a non-blank fresh token was obtained.
            // Otherwise the 403 response falls through to the JSON endpoint below.
            if (response.code() == 403) {
                val fresh = fetchWalletCsrf().getOrNull()
                if (!fresh.isNullOrBlank()) {
                    csrf = fresh
                    response = apiClient.apiService
                        .sendForgotPasswordLinkForm(normalizedEmail, csrf)
                }
            }

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val message = body.displayMessage
                return Result.success(
                    message.ifBlank { "If an account exists, a reset link has been sent to $normalizedEmail" }
                )
            }

            // Fall back to the JSON endpoint
            val jsonResponse = apiClient.apiService
                .sendForgotPassword(ForgotPasswordRequest(normalizedEmail))
            if (jsonResponse.isSuccessful && jsonResponse.body() != null) {
                val body = jsonResponse.body()!!
                val message = body.displayMessage
                return Result.success(
                    message.ifBlank { "If an account exists, a reset link has been sent to $normalizedEmail" }
                )
            }
        } catch (e: Exception) {
            // The imported CancellationException is the class coroutine cancellation uses, so
            // rethrowing it keeps a cancelled caller from receiving a false success.
            if (e is CancellationException) throw e
            // Any other failure still reports the generic message
        }

        return generic
    }

    /**
     * Tries three ways to turn the wallet on. First it submits the form with the CSRF token,
     * retrying once with a fresh token after a 403; if that succeeds, the result is whatever
     * fetchWalletBalance returns. Next it calls the REST endpoint and publishes the wallet from
     * its body. Finally it just fetches the balance. A failure of any earlier stage only moves on
     * to the next, so the final result is the balance call's outcome.
     */
    suspend fun activateWallet(): Result<Wallet> = withContext(Dispatchers.IO) {
        var csrf = sessionManager.csrfToken
        if (csrf.isNullOrBlank()) {
            fetchWalletCsrf().getOrNull()?.let { csrf = it }
        }

        try {
            // When no token could be obtained, an empty string is sent rather than skipping the
            // request.
            var response = apiClient.apiService.activateWalletForm(csrf = csrf.orEmpty())
            if (response.code() == 403) {
                fetchWalletCsrf().getOrNull()?.let { latest ->
                    if (latest.isNotBlank()) {
                        csrf = latest
                        // The retry uses the fresh token directly; csrf is updated only to keep
                        // the local variable in step with what was sent.
                        response = apiClient.apiService.activateWalletForm(csrf = latest)
                    }
                }
            }
            if (response.isSuccessful) {
                // On success the wallet is read back with a balance fetch instead of parsing the
                // activation response, which also stores the newest CSRF token and syncs bonus
                // status.
                return@withContext fetchWalletBalance()
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }

        // The REST endpoint is tried when the form submission did not succeed.
        try {
            // Exceptions from this fallback, including cancellation, are swallowed, and control
            // moves on to the plain balance fetch.
            val restResponse = apiClient.apiService.activateWallet()
            val body = restResponse.body()
            if (restResponse.isSuccessful && body != null) {
                val walletData = body.toWallet()
                _wallet.value = walletData
                return@withContext Result.success(walletData)
            }
        } catch (_: Exception) {
            // Fall through to fetching the balance.
        }

        return@withContext fetchWalletBalance()
    }

    /**
     * Besides publishing the wallet, a successful read saves any CSRF token found in the body,
     * marks the user as bonus-claimed and student-verified when the server says the bonus was
     * taken, and replaces the transaction list when the response carries one. On HTTP failure, an
     * empty body or an exception, the previous wallet stays published and the failure is returned.
     * Other methods call this only for its side effects and ignore the result.
     */
    suspend fun fetchWalletBalance(): Result<Wallet> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getWalletBalance()
            val body = response.body()
            if (response.isSuccessful) {
                if (body != null) {
                    val wallet = body.toWallet()
                    _wallet.value = wallet
                    
                    // Storing the token here means the form-encoded wallet calls that follow often
                    // find a token in the session and skip fetchWalletCsrf.
                    val csrf = body.effectiveCsrfToken
                    if (!csrf.isNullOrBlank()) {
                        sessionManager.saveCsrfToken(csrf)
                    }
                    
                    // Sync bonus status detected from the wallet balance response
                    if (body.isBonusClaimed) {
                        val currentUser = sessionManager.currentUser.value
                        // The session is rewritten only when one of the two flags is still false,
                        // so repeated balance reads do not save an unchanged user. College fields
                        // from the body replace stored ones only when they are non-null.
                        if (currentUser != null && (!currentUser.hasClaimedBonus || !currentUser.isStudentVerified)) {
                            val updatedUser = currentUser.copy(
                                collegeEmail = body.collegeEmail ?: currentUser.collegeEmail,
                                enrollmentNumber = body.enrollmentNumber ?: currentUser.enrollmentNumber,
                                hasClaimedBonus = true,
                                isStudentVerified = true,
                                collegeName = body.collegeName ?: currentUser.collegeName
                            )
                            sessionManager.saveSession(updatedUser)
                        }
                    }
                    
                    // An empty list in the response leaves the previous transactions in place
                    // instead of clearing them.
                    if (body.transactions.isNotEmpty()) {
                        _transactions.value = body.transactions
                        syncBonusStatusFromTransactions(body.transactions)
                    }
                    Result.success(wallet)
                } else {
                    // HTTP success but no parsed body: report a failure
                    if (_wallet.value.isVerified) {
                        _wallet.value = _wallet.value.copy(isVerified = true)
                    }
                    Result.failure(Exception(extractErrorMessage(response)))
                }
            } else {
                if (_wallet.value.isVerified) {
                    _wallet.value = _wallet.value.copy(isVerified = true)
                }
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            if (_wallet.value.isVerified) {
                _wallet.value = _wallet.value.copy(isVerified = true)
            }
            Result.failure(e)
        }
    }

    /**
     * Looks for bonus-related wording in each transaction by joining title, description, type and
     * kind into one lowercased string. A transaction titled "Welcome Bonus" becomes "welcome bonus
     * …" and matches, whatever the original casing. One matching transaction is enough to set both
     * the bonus and student flags on the stored user, and as in fetchWalletBalance the session is
     * saved only when a flag actually changes.
     */
    private fun syncBonusStatusFromTransactions(transactions: List<WalletTransaction>) {
        val hasBonusTx = transactions.any { transaction ->
            val text = (transaction.title + " " + transaction.description + " " + transaction.type + " " + transaction.kind).lowercase()
            text.contains("college email") ||
            text.contains("iem/uem") ||
            text.contains("welcome reward") ||
            text.contains("welcome bonus")
        }
        if (hasBonusTx) {
            val currentUser = sessionManager.currentUser.value
            if (currentUser != null && (!currentUser.hasClaimedBonus || !currentUser.isStudentVerified)) {
                val updatedUser = currentUser.copy(
                    hasClaimedBonus = true,
                    isStudentVerified = true
                )
                sessionManager.saveSession(updatedUser)
            }
        }
    }

    /**
     * The server's response code is not inspected. The local session and the cookie jar are
     * cleared whether the logout call returns or throws, and success is reported in both cases, so
     * a user can always sign out offline.
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            apiClient.apiService.logout()
            // Clear session regardless of server response to ensure clean local logout
            sessionManager.clearSession(apiClient.cookieJar)
            Result.success(Unit)
        } catch (e: Exception) {
            sessionManager.clearSession(apiClient.cookieJar)
            Result.success(Unit) // Fail-safe local clearing
        }
    }

    /**
     * An HTTP success replaces the offers with the parsed list, and a response with no data
     * replaces them with an empty list. An HTTP failure keeps the previous offers and still
     * reports success with them. Only an exception produces a failure, and cancellation is
     * rethrown before that.
     */
    suspend fun fetchRechargeOffers(): Result<List<RechargeOffer>> = withContext(Dispatchers.IO) {
        try {
            // Execute network request first
            val remoteOffers = apiClient.apiService.getRechargeOffers()

            // Update recharge offers from wallet-offers.php
            if (remoteOffers.isSuccessful && remoteOffers.body() != null) {
                val body = remoteOffers.body()!!
                val dynamicList = body.data?.getItemList() ?: emptyList()
                _rechargeOffers.value = dynamicList
                Log.d("PrintBeeOffers", "Successfully parsed ${dynamicList.size} live offers from wallet-offers.php")
                Result.success(dynamicList)
            } else {
                Log.e("PrintBeeOffers", "Offers API failed: HTTP ${remoteOffers.code()} ${extractErrorMessage(remoteOffers)}")
                Result.success(_rechargeOffers.value)
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Log.e("PrintBeeOffers", "Offers API parsing error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Every path returns a success. Fresh data replaces the list and syncs bonus status, while
     * HTTP errors, missing data and exceptions return the list already held. verifyRechargePayment
     * relies on this and treats getOrNull as the current list.
     */
    suspend fun fetchTransactions(): Result<List<WalletTransaction>> = withContext(Dispatchers.IO) {
        try {
            val response = apiClient.apiService.getTransactions()
            if (response.isSuccessful && response.body()?.data != null) {
                val list = response.body()!!.data!!
                _transactions.value = list
                syncBonusStatusFromTransactions(list)
                return@withContext Result.success(list)
            }
            // Keep the current list if the backend returns an error or no data
            Result.success(_transactions.value)
        } catch (e: Exception) {
            // Return the current list on a network exception
            Result.success(_transactions.value)
        }
    }

    /**
     * Creates a top-up order through the form endpoint. A 409, or an error mentioning wallet
     * activation, triggers activateWallet and one retry. A 403 after that gets one retry with a
     * fresh CSRF token. On success the order gets a checkout URL, built from the order id when the
     * server sends none, and is saved as the pending recharge. Failures are mapped to rate-limit,
     * changed-offer or server messages. An offer id of zero or less is rejected before any network
     * call.
     */
    suspend fun createCashfreeRechargeOrder(offerId: Long, amount: Double): Result<CashfreeOrderResponse> {
        if (offerId <= 0L) {
            return Result.failure(IllegalArgumentException("Please select a valid recharge offer."))
        }

        var csrf = sessionManager.csrfToken
        if (csrf.isNullOrBlank()) {
            csrf = fetchWalletCsrf().getOrNull()
        }

        return try {
            var response = apiClient.apiService.createRechargeOrderForm(offerId, amount, offerId.toString(), csrf)
            // The error text is read only for a failed response, since extractErrorMessage
            // consumes the body. For a successful first attempt it stays empty, and only status
            // codes steer the branches below.
            var error = if (!response.isSuccessful) extractErrorMessage(response) else ""

            // Example: a 400 whose message is "Activate your wallet first" takes this path just
            // like a 409. A failure inside the activation or the retry is caught so the response
            // handling below still runs.
            if (response.code() == 409 || error.contains("Activate your wallet", ignoreCase = true)) {
                try {
                    activateWallet()
                    // The token is read again from the session because activateWallet may have
                    // stored a newer one through fetchWalletCsrf or fetchWalletBalance.
                    response = apiClient.apiService.createRechargeOrderForm(offerId, amount, offerId.toString(), sessionManager.csrfToken ?: "")
                    if (!response.isSuccessful) error = extractErrorMessage(response)
                } catch (e: Exception) {
                    // A failed activation or retry falls through to the regular response handling
                }
            }

            // Checked after the activation step, so a 403 from either the first request or the
            // post-activation retry gets one fresh-token attempt.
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
                // A null or blank checkout URL from the server is replaced with the app's payment
                // page, keyed by the order id.
                val launchUrl = data.checkoutUrl.takeIf { !it.isNullOrBlank() }
                    ?: "https://app.example/mobile/payment.php?topup_order=${data.orderId}"
                // The bonus is recorded as 0.0 whatever the offer carries. verifyRechargePayment
                // clears this pending record once credit is confirmed.
                sessionManager.savePendingWalletRecharge(data.orderId, amount, 0.0)
                return Result.success(data.copy(checkoutUrl = launchUrl))
            }

            // The error is empty when the first response succeeded, so only status codes decide the
            // branch then.
            when {
                // Text matches count as well as the status, so an error reading "Too many
                // requests" selects this branch even when the HTTP code is 400.
                response.code() == 429 || error.contains("429") || error.contains("Too many", ignoreCase = true) -> {
                    Result.failure(Exception("Too many pending recharge requests. Please complete or wait for your active pending payment, or try again in a few minutes."))
                }
                // Any message containing the word "offer", such as "Invalid offer id", lands here.
                // The offers are reloaded first so the UI can show the current list; the outcome
                // of that reload is ignored.
                response.code() == 422 || error.contains("offer", ignoreCase = true) -> {
                    fetchRechargeOffers()
                    Result.failure(Exception("This recharge offer has changed or is no longer available. Please select an available offer."))
                }
                else -> Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception("Cashfree recharge initialization failed: ${e.message}"))
        }
    }

    // Confirm top-up credit for a recharge order
    suspend fun verifyRechargePayment(orderId: String, paymentSessionId: String, amount: Double, bonusAmount: Double): Result<Wallet> = withContext(Dispatchers.IO) {
        // 1) Use the session CSRF token, fetching a new one if the session has none
        var csrf = sessionManager.csrfToken
        // Each of the two verification calls below treats a response as credited only when some
        // credit signal is present and no failure signal is, and as failed when a failure signal
        // is present. With neither signal, it moves on to the next step.
        if (csrf.isNullOrBlank()) {
            csrf = fetchWalletCsrf().getOrNull()
        }

        try {
            // 2) verify-payment-form
            var formResponse = apiClient.apiService.verifyRechargePaymentForm(orderId, csrf ?: "")
            
            // If verify-payment-form fails with 403, fetch a fresh CSRF token and retry
            if (formResponse.code() == 403) {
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
                // The flags come from the data and from the message text. Example: data.credited
                // == false with the message "already credited" sets both flags, and the failure
                // branch wins. A message such as "Order not found" alone returns the
                // cancelled-payment failure. An empty message with no data sets neither flag and
                // falls through to step 3.
                val creditedSignal = data?.credited == true ||
                    data?.isCredited() == true ||
                    msg.contains("already credited", ignoreCase = true) ||
                    msg.contains("recharge verified and wallet credited", ignoreCase = true)
                val failedSignal = data?.credited == false ||
                    msg.contains("not confirmed", ignoreCase = true) ||
                    msg.contains("not found", ignoreCase = true)
                
                // After credit is confirmed, the pending marker is cleared and the wallet and
                // transactions are refreshed before returning. The returned wallet is whatever the
                // refresh published, or the previous wallet if that refresh failed.
                if (creditedSignal && !failedSignal) {
                    sessionManager.clearPendingWalletRecharge()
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
                txStatus = "SUCCESS",
                purpose = "WALLET_RECHARGE"
            )
            // This fallback applies the same credit and failure rules to the JSON verification
            // endpoint, so the form endpoint's answer, when it has a clear signal, takes
            // precedence.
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
            // fetchTransactions always succeeds, with the cached list on failure, so this check
            // still works offline. A transaction counts when its referenceId contains the order id
            // in any case; for example "TOPUP-ord_123" matches "ORD_123".
            val transResult = fetchTransactions()
            val isCredited = transResult.getOrNull()?.any { 
                it.referenceId?.contains(orderId, ignoreCase = true) == true
            } ?: false
            
            if (isCredited) {
                sessionManager.clearPendingWalletRecharge()
                return@withContext Result.success(_wallet.value)
            }
            
            Result.failure(Exception("Payment status could not be confirmed. Please verify again."))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // After an exception, only the transactions already held are checked, without another
            // network call.
            val isCredited = _transactions.value.any { it.referenceId?.contains(orderId, ignoreCase = true) == true }
            if (isCredited) {
                sessionManager.clearPendingWalletRecharge()
                Result.success(_wallet.value)
            } else {
                Result.failure(Exception("Payment status could not be confirmed. Please verify again."))
            }
        }
    }

    /**
     * Requires a job token of exactly 64 hexadecimal characters in either case before any request
     * is made. It creates the payment order and, when the order has no checkout URL, asks the
     * launch endpoint for one. If neither provides a URL, the app's payment page keyed by the job
     * token is used. The resolved order is published to activeCashfreeOrder and recorded as the
     * pending print payment.
     */
    suspend fun createCashfreePrintOrder(job: PrintJob): Result<CashfreeOrderResponse> {
        val hex64Regex = "^[a-fA-F0-9]{64}$".toRegex()
        val tokenToUse = job.jobToken ?: ""

        if (tokenToUse.isBlank() || !hex64Regex.matches(tokenToUse)) {
            return Result.failure(IllegalArgumentException("Valid 64-character hexadecimal job_token is required for Cashfree print payment."))
        }

        return try {
            val apiService = apiClient.apiService

            val orderResponse = apiService.createPrintPayment(CashfreeOrderRequest(jobToken = tokenToUse))
            val orderBody = if (orderResponse.isSuccessful) orderResponse.body()?.data else null
            // A non-2xx response and a 2xx response without data both return here with the decoded
            // error message, before any state is touched.
            val order = orderBody ?: return Result.failure(Exception(extractErrorMessage(orderResponse)))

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
                    // Exceptions from the launch call are swallowed, so an unreachable launch
                    // endpoint still ends in the fallback URL rather than a failure.
                    if (launchResponse.isSuccessful && launchResponse.body()?.data?.checkoutUrl != null) {
                        launchUrl = launchResponse.body()!!.data!!.checkoutUrl
                    }
                } catch (e: Exception) {
                }
            }
            val finalCheckoutUrl = launchUrl ?: "https://pay.example/mobile/payment.php?job=$tokenToUse"
            val updatedOrder = order.copy(jobToken = tokenToUse, checkoutUrl = finalCheckoutUrl)
            _activeCashfreeOrder.value = updatedOrder

            // The pending record is cleared by verifyPrintPayment once payment is confirmed.
            sessionManager.savePendingCashfreePayment(
                orderId = updatedOrder.orderId,
                jobToken = tokenToUse,
                amount = updatedOrder.displayAmount
            )

            Result.success(updatedOrder)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Result.failure(Exception("Cashfree print order failed: ${e.message}"))
        }
    }

    /**
     * Payment is first checked through the gateway status lookup. When that confirms payment, its
     * print code is used and the direct verification call is skipped. Otherwise the verification
     * endpoint decides, and an HTTP or envelope failure returns early. After success the pending
     * payment is cleared, the wallet and job list are refreshed, and a blank print code is fetched
     * separately. The returned job comes from the refreshed list when possible, and it is also
     * published as the active print job.
     */
    suspend fun verifyPrintPayment(
        job: PrintJob,
        orderId: String,
        paymentSessionId: String
    ): Result<PrintJob> {
        val jobToken = job.jobToken ?: ""
        return try {
            // A failed status lookup falls back to the direct verification below
            val statusResponse = try {
                // Blank arguments are sent as null instead of empty strings. Any exception from
                // this lookup becomes a null response, so a status failure only means the direct
                // verification runs.
                apiClient.apiService.cashfreeStatus(
                    CashfreeStatusRequest(
                        orderId = orderId.ifBlank { null },
                        jobToken = jobToken.ifBlank { null },
                        paymentSessionId = paymentSessionId.ifBlank { null }
                    )
                )
            } catch (e: Exception) {
                null
            }
            val statusData = statusResponse?.takeIf { it.isSuccessful }?.body()?.data
            val statusConfirmed = statusData?.isConfirmedPaid == true
            // A print code is taken from the status lookup only when that lookup confirmed
            // payment.
            val statusPrintCode = statusData?.takeIf { statusConfirmed }?.printCode

            var printCode = statusPrintCode.orEmpty()

            val verificationSucceeded = if (statusConfirmed) {
                true
            } else {
                val response = apiClient.apiService.verifyPrintPayment(
                    VerifyPaymentRequest(
                        orderId = orderId,
                        paymentSessionId = paymentSessionId,
                        txStatus = "SUCCESS",
                        purpose = "PRINT_JOB"
                    )
                )

                if (!response.isSuccessful || response.body() == null) {
                    return Result.failure(Exception(extractErrorMessage(response)))
                }

                val body = response.body()!!
                if (!body.isSuccess) {
                    return Result.failure(Exception(body.displayMessage))
                }
                // The code from the verification body is trimmed, and a missing code becomes an
                // empty string so the separate code lookup below runs.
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
            // A failure of this extra lookup is swallowed and the job keeps an empty code.
            if (updatedPrintCode.isBlank()) {
                try {
                    val codeResponse = apiClient.apiService.getPrintCode()
                    if (codeResponse.isSuccessful && codeResponse.body()?.data?.printCode != null) {
                        updatedPrintCode = codeResponse.body()!!.data!!.printCode ?: ""
                    }
                } catch (e: Exception) {
                    // Keep the current code when it can't be fetched
                }
            }

            // A job in the refreshed list with the same token is returned as the server sent it,
            // without the fetched print code. The copy built here, marked ready for print and paid
            // through the gateway with the resolved code, is used only when the list has no such
            // job, for example when the list refresh failed and the old list lacks it.
            val updatedJob = _printJobs.value.find { it.jobToken == jobToken } ?: job.copy(
                status = "READY_FOR_PRINT",
                paymentMethod = "CASHFREE",
                printCode = updatedPrintCode
            )
            _activePrintJob.value = updatedJob
            Result.success(updatedJob)
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            Result.failure(Exception("Payment verification error: ${e.message}"))
        }
    }

    /**
     * Opens the file with the context passed in.
     */
    suspend fun uploadDocument(
        context: Context,
        uri: Uri,
        fileName: String,
        mimeType: String,
        onProgress: (Long, Long) -> Unit
    ): Result<PrintJob> {
        // The size check uses the file descriptor. An unknown size, or one whose descriptor cannot
        // be opened, gives -1 and skips both limits so the server decides. The limit is 50 × 1024
        // × 1024 = 52,428,800 bytes, so a 60 MB file (62,914,560 bytes) is refused before upload.
        try {
            val contentResolver = context.contentResolver
            val descriptor = try { contentResolver.openFileDescriptor(uri, "r") } catch (e: Exception) { null }
            val size = descriptor?.use { it.statSize } ?: -1L
            if (size == 0L) return Result.failure(Exception("The selected file is empty (0 bytes)."))
            if (size > 50L * 1024L * 1024L) return Result.failure(Exception("Selected file exceeds the maximum 50 MB upload limit."))

            // A blank MIME type is sent as a generic binary stream; an unparseable one gives a
            // null media type.
            val mediaType = (if (mimeType.isNotBlank()) mimeType else "application/octet-stream").toMediaTypeOrNull()
            // The body is built from the content resolver and URI rather than from bytes read up
            // front, and the caller's onProgress callback is passed through to it.
            val requestBody = ProgressStreamRequestBody(
                contentResolver = contentResolver,
                uri = uri,
                mediaType = mediaType,
                onProgress = onProgress
            )
            // The server receives the file under the form field name "document" with the caller's
            // file name.
            val filePart = MultipartBody.Part.createFormData("document", fileName, requestBody)

            val response = apiClient.apiService.uploadDocument(filePart)

            return if (response.isSuccessful && response.body() != null) {
                val wrapper = response.body()!!
                if (wrapper.isSuccess && wrapper.data != null) {
                    val job = wrapper.data.toPrintJob()
                    _activePrintJob.value = job

                    // Automatically process the document
                    val token = job.jobToken ?: ""
                    // The follow-up processing request is sent only for a 64-character hexadecimal
                    // token. Any error from it is swallowed, so the upload still reports success.
                    if (Regex("^[a-fA-F0-9]{64}$").matches(token)) {
                        try {
                            apiClient.apiService.processDocument(ProcessDocumentRequest(token))
                        } catch (e: Exception) {
                            // Processing failures are ignored; the upload still succeeds
                        }
                    }
                    // fetchPrintJobs begins with a print-code lookup that can replace or clear
                    // _activePrintJob, so after this call the active job may no longer be the one
                    // just uploaded, even though that job is what is returned.
                    fetchPrintJobs() // Sync full list
                    Result.success(job)
                } else {
                    Result.failure(Exception(wrapper.displayMessage.ifBlank { "Server rejected document upload." }))
                }
            } else {
                // A 401 or 403 is returned as an IllegalAccessException, which lets callers tell
                // an expired login apart by type from other upload failures.
                if (response.code() == 413) {
                    return Result.failure(Exception("File size exceeds server upload limit (HTTP 413)."))
                }
                if (response.code() == 401 || response.code() == 403) {
                    return Result.failure(IllegalAccessException("Authentication required. Please log in."))
                }
                return Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return Result.failure(Exception("Document upload failed: ${e.localizedMessage ?: e.message}"))
        }
    }

    /**
     * Delegates to CalculateServerPriceAction, passing this repository so the action can use its
     * API client and helpers.
     */
    suspend fun calculateServerPrice(jobToken: String, pages: Int, mode: PrintMode, paperSize: PaperSize, sides: Sides, copies: Int): Result<PriceCalculationResponse> =
        CalculateServerPriceAction(jobToken, paperSize, mode, sides, this, copies).run()

    suspend fun sendRegistrationEmailOtp(
        email: String,
        name: String?,
        mobile: String,
    ): Result<SendEmailOtpResponse> {
        // The mobile number is normalised before sending, and a blank result is sent as null. When
        // the envelope succeeds without data, a response holding the lowercased email is returned
        // so callers always get an object.
        val normalizedMobile = MobileUtils.normalizeIndianMobile(mobile)
        return try {
            val response = apiClient.apiService.sendEmailOtp(
                SendEmailOtpRequest(
                    email = email.trim().lowercase(),
                    name = name?.trim(),
                    mobile = normalizedMobile.ifBlank { null },
                ),
            )
            if (response.isSuccessful && response.body() != null) {
                val payload = response.body()!!
                if (payload.isSuccess) {
                    Result.success(payload.data ?: SendEmailOtpResponse(email))
                } else {
                    Result.failure(Exception(payload.displayMessage))
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A missing mobile is passed on as an empty string.
     */
    suspend fun verifyRegistrationEmailOtp(email: String, otp: String, mobile: String? = null, otpId: Int? = null): Result<String> =
        verifyRegistrationEmailOtpResult(email, mobile.orEmpty(), otp, otpId)

    suspend fun sendRegistrationWhatsappOtp(
        email: String,
        mobile: String,
        emailToken: String? = null,
        otpId: Int? = null,
        name: String? = null,
    ): Result<SendWhatsappOtpResponse> {
        // The same email token is sent under three field names, so the server can read it
        // whichever name it expects. A successful envelope without data yields a response holding
        // the normalised mobile.
        val normalizedMobile = MobileUtils.normalizeIndianMobile(mobile)
        return try {
            val response = apiClient.apiService.sendWhatsappOtp(
                SendWhatsappOtpRequest(
                    mobile = normalizedMobile,
                    email = email.trim().lowercase(),
                    emailVerificationToken = emailToken,
                    emailToken = emailToken,
                    verificationToken = emailToken,
                    otpId = otpId,
                    name = name?.trim(),
                ),
            )
            if (response.isSuccessful && response.body() != null) {
                val payload = response.body()!!
                if (payload.isSuccess) {
                    Result.success(payload.data ?: SendWhatsappOtpResponse(normalizedMobile))
                } else {
                    Result.failure(
                        Exception(
                            payload.displayMessage.ifBlank {
                                "Failed to send WhatsApp verification code."
                            },
                        ),
                    )
                }
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Verifies the WhatsApp OTP and returns the resulting token. */
    suspend fun verifyRegistrationWhatsappOtp(
        mobile: String,
        otp: String,
        otpId: Int? = null,
        emailToken: String? = null,
        email: String? = null
    ): Result<String> = verifyRegistrationWhatsappOtpResult(mobile, otp, otpId, email, emailToken)

    /**
     * The final sign-up step. It checks locally that the OTP record id is positive and that both
     * proof tokens are 64 hexadecimal characters, reporting only the first failing check. It then
     * registers and, once the account exists, loads the profile to confirm that the new session
     * cookie works. Only a confirmed profile is saved, marked authenticated, and followed by
     * wallet and job refreshes. Profile problems after a successful registration are reported with
     * their own exception types, since the account already exists at that point.
     */
    suspend fun completeRegistrationWithProofs(
        name: String,
        email: String,
        mobile: String,
        otpId: Int,
        emailVerificationToken: String,
        whatsappVerificationToken: String,
        password: String
    ): Result<User> {
        val tag = "PrintBeeDiagnostics"
        val cleanName = name.trim()
        val cleanEmail = email.trim().lowercase()
        val cleanMobile = MobileUtils.normalizeIndianMobile(mobile)

        // Validate the OTP record id and both proof tokens (64 hex characters) before sending
        val isOtpValid = otpId > 0
        val hex64Regex = Regex("^[a-fA-F0-9]{64}$")
        val isEmailTokenValid = emailVerificationToken.matches(hex64Regex)
        val isWhatsAppTokenValid = whatsappVerificationToken.matches(hex64Regex)

        if (!isOtpValid) {
            return Result.failure(IllegalStateException("Registration OTP record ID is missing or invalid."))
        }
        if (!isEmailTokenValid) {
            return Result.failure(IllegalStateException("Email verification proof token must be a valid 64-character hexadecimal string."))
        }
        if (!isWhatsAppTokenValid) {
            return Result.failure(IllegalStateException("WhatsApp verification proof token must be a valid 64-character hexadecimal string."))
        }

        // Only boolean checks are logged, never the tokens, password or contact details.
        Log.d(tag, "[Registration Request] Endpoint: auth/register.php, HasPositiveOtpId: $isOtpValid, IsEmailTokenValid: $isEmailTokenValid, IsWaTokenValid: $isWhatsAppTokenValid")

        try {
            val request = RegisterRequest(
                otpId = otpId,
                emailToken = emailVerificationToken,
                whatsappToken = whatsappVerificationToken,
                name = cleanName,
                mobile = cleanMobile,
                email = cleanEmail,
                password = password,
                verificationToken = emailVerificationToken,
                emailVerificationToken = emailVerificationToken,
                whatsappVerificationToken = whatsappVerificationToken
            )

            val response = apiClient.apiService.register(request)
            val statusCode = response.code()

            Log.d(tag, "[Registration Response] Status: $statusCode, Success: ${response.isSuccessful}")

            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // The register response must carry data to count as success, but the user in it is
                // not used; the profile call below supplies the signed-in user.
                if (!body.isSuccess || body.data == null) {
                    val errMsg = body.displayMessage.ifBlank { "Registration failed." }
                    Log.w(tag, "[Registration Error] Status $statusCode: $errMsg")
                    return Result.failure(Exception(errMsg))
                }
            } else {
                val errorMessage = extractErrorMessage(response)
                Log.w(tag, "[Registration Error] Status $statusCode: $errorMessage")
                return Result.failure(Exception(errorMessage))
            }
        } catch (e: Exception) {
            Log.e(tag, "[Registration Exception] ${e.message}")
            return Result.failure(e)
        }

        // Account created; fetch the profile to confirm the session
        return try {
            // A 2xx profile without a confirmed user is treated like a server error: the account
            // exists, but the caller is asked to log in.
            val profileResponse = apiClient.apiService.getProfile()
            if (profileResponse.isSuccessful) {
                val body = profileResponse.body()
                val user = body?.getConfirmedUser()
                if (user != null) {
                    sessionManager.saveSession(user)
                    // The user is saved before the state is set to authenticated, so observers of
                    // the state find the saved user in place.
                    sessionManager.setSessionState(SessionState.AUTHENTICATED(user))
                    fetchWalletBalance()
                    fetchPrintJobs()
                    Result.success(user)
                } else {
                    val errMsg = "Account created, but server returned HTTP ${profileResponse.code()} during profile verification. Please log in."
                    Result.failure(NetworkConfirmationException(errMsg))
                }
            } else if (profileResponse.code() == 401 || profileResponse.code() == 403) {
                // A 401 or 403 means the registration cookie was not accepted, so the local
                // session and cookies are cleared before asking the user to log in.
                sessionManager.clearSession(apiClient.cookieJar)
                Result.failure(UnconfirmedAuthException("Account creation succeeded, but session confirmation failed (HTTP 401). Please log in with your credentials."))
            } else {
                val errMsg = "Account created, but server returned HTTP ${profileResponse.code()} during profile verification. Please log in."
                Result.failure(NetworkConfirmationException(errMsg))
            }
        } catch (e: Exception) {
            // Every exception here, of whatever kind, is reported with the timeout wording as a
            // NetworkConfirmationException.
            val errMsg = "Account created, but server verification timed out. Please check your network and log in."
            Result.failure(NetworkConfirmationException(errMsg))
        }
    }

    /**
     * The kiosk and college entry points below only switch to the IO dispatcher and delegate.
     * Several helpers receive this repository to reach its API client and error decoding.
     */
    suspend fun connectKiosk(qrToken: String, reservationToken: String?): Result<KioskConnectData> = withContext(Dispatchers.IO) {
        connectKioskWithTimeout(this@PrintBeeRepository, qrToken, reservationToken)
    }
    suspend fun beginCodeKiosk(qrToken: String, reservationToken: String?): Result<KioskBeginCodeData> = withContext(Dispatchers.IO) {
        BeginCodeKioskAction(qrToken, reservationToken, this@PrintBeeRepository).run()
    }
    suspend fun claimKioskPrint(qrToken: String, reservationToken: String?, printCode: String): Result<KioskClaimData> = withContext(Dispatchers.IO) {
        claimKioskPrintRequest(qrToken, reservationToken, printCode)
    }
    suspend fun confirmKioskPrint(claimToken: String): Result<KioskConfirmData> = withContext(Dispatchers.IO) {
        confirmKioskPrintWithTimeout(this@PrintBeeRepository, claimToken)
    }
    suspend fun sendCollegeOtp(enrollmentNumber: String, collegeEmail: String): Result<String> = withContext(Dispatchers.IO) {
        // The helper takes the college email first, the reverse of this method's parameter order.
        sendCollegeOtpFlow(collegeEmail, enrollmentNumber)
    }
    suspend fun verifyCollegeOtp(enrollmentNumber: String, collegeEmail: String, otp: String): Result<Double> = withContext(Dispatchers.IO) {
        verifyCollegeOtpResult(collegeEmail, enrollmentNumber, otp)
    }

    /**
     * Claims a kiosk print job using the scanned kiosk QR token and the 8-digit print code.
     */
    private suspend fun claimKioskPrintRequest(
        qrToken: String,
        reservationToken: String?,
        printCode: String
    ): Result<KioskClaimData> {
        // The pattern only allows lowercase hex, but the QR token is lowercased first, so an
        // uppercase token is still accepted.
        val hex64 = Regex("^[a-f0-9]{64}$")
        val cleanQr = qrToken.trim().lowercase()
        val cleanReservation = reservationToken?.trim()?.lowercase().orEmpty()
        // Every non-digit is stripped before the length check, so "1234-5678" or "1234 5678"
        // becomes "12345678" and passes.
        val cleanCode = printCode.replace(Regex("[^0-9]"), "").trim()

        if (!hex64.matches(cleanQr)) {
            return Result.failure(IllegalArgumentException("Invalid kiosk QR token. Scan the current QR code on the kiosk."))
        }
        if (cleanCode.length != 8) {
            return Result.failure(IllegalArgumentException("Please enter a valid 8-digit Print Code."))
        }

        return try {
            // The claim request is limited to 15 seconds; on expiry a TimeoutCancellationException
            // is thrown and caught below.
            withTimeout(15000L) {
                val response = apiClient.apiService.claimKioskPrint(
                    KioskClaimRequest(
                        qrToken = cleanQr,
                        printCode = cleanCode,
                        reservationToken = cleanReservation.ifBlank { null }
                    )
                )

                when {
                    // 409 and 410 are checked before isSuccessful and both mean the kiosk
                    // reservation is no longer valid, so the user is told to scan again.
                    response.code() == 409 || response.code() == 410 -> {
                        Result.failure(IllegalStateException("Kiosk reservation expired. Please scan the QR code on the kiosk again."))
                    }
                    response.isSuccessful -> {
                        val body = response.body() ?: return@withTimeout Result.failure(
                            IllegalStateException("PrintBee server returned an empty response.")
                        )
                        if (body.isSuccess && body.data != null) {
                            val data = body.data
                            // A success without a non-blank claim token is turned into a failure,
                            // because confirmKioskPrint needs that token to finish the print.
                            if (data.claimToken?.trim().orEmpty().isBlank()) {
                                return@withTimeout Result.failure(
                                    IllegalStateException("Server did not return a valid claim token.")
                                )
                            }
                            Result.success(data)
                        } else {
                            Result.failure(
                                IllegalStateException(body.displayMessage.ifBlank { "Failed to claim print job." })
                            )
                        }
                    }
                    else -> {
                        val backendMsg = extractErrorMessage(response)
                        val fallback = backendMsg.ifBlank {
                            "Could not claim print code (HTTP ${response.code()})."
                        }
                        Result.failure(IllegalStateException(fallback))
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(IllegalStateException("Claim request timed out. Please try again."))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(
                IllegalStateException("Could not claim print code: ${e.localizedMessage ?: "Network error"}")
            )
        }
    }

    // ─── College Verification ────────────────────────────────────────

    /**
     * Fetches the college verification status. When the bonus has been claimed,
     * the stored user is updated with the college details.
     */
    suspend fun fetchCollegeStatus(): Result<CollegeStatusResponse> =
        withContext(Dispatchers.IO) {
            try {
                // When the server reports the bonus as claimed, the stored user is rewritten each
                // time with the student and bonus flags set, keeping stored college fields where
                // the response leaves them null. A 2xx without data is a failure with the decoded
                // error.
                val response = apiClient.apiService.getCollegeStatus()
                if (response.isSuccessful) {
                    val data = response.body()?.data
                    if (data != null) {
                        if (data.isBonusClaimed) {
                            val current = sessionManager.currentUser.value
                            if (current != null) {
                                val updated = current.copy(
                                    isStudentVerified = true,
                                    collegeEmail = data.collegeEmail ?: current.collegeEmail,
                                    enrollmentNumber = data.enrollmentNumber ?: current.enrollmentNumber,
                                    bonusClaimed = true,
                                    collegeName = data.collegeName ?: current.collegeName
                                )
                                sessionManager.saveSession(updated)
                            }
                        }
                        Result.success(data)
                    } else {
                        if (response.code() == 401) {
                            Result.failure(IllegalAccessException("Session expired. Please log in."))
                        } else {
                            Result.failure(Exception(extractErrorMessage(response)))
                        }
                    }
                } else {
                    // A 401 is returned as an IllegalAccessException so callers can send the user
                    // to login; other codes carry the decoded server message.
                    if (response.code() == 401) {
                        Result.failure(IllegalAccessException("Session expired. Please log in."))
                    } else {
                        Result.failure(Exception(extractErrorMessage(response)))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // ─── Active Job ──────────────────────────────────────────────────

    fun setActivePrintJob(job: PrintJob) {
        _activePrintJob.value = job
    }

    /**
     * Unlike setActivePrintJob, this accepts null and can clear the active job.
     */
    fun setActiveJob(job: PrintJob?) {
        _activePrintJob.value = job
    }

    // ─── Print Jobs ──────────────────────────────────────────────────

    /**
     * Refreshes the active print code job, then loads the print job list and
     * picks an active job from it when none is set.
     */
    suspend fun fetchPrintJobs(): Result<List<PrintJob>> =
        withContext(Dispatchers.IO) {
            // Two steps run in order. The print-code lookup sets the active job when a code exists
            // and clears it when the server answers without a code; an HTTP failure or exception
            // leaves it untouched. The job list is then loaded and published, and a job is
            // auto-picked only if no active job remains.
            try {
                // Try fetching active print code first if it exists
                try {
                    val codeResponse = apiClient.apiService.getPrintCode()
                    if (codeResponse.isSuccessful) {
                        val data = codeResponse.body()?.data
                        if (data != null && data.hasCode && !data.printCode.isNullOrBlank()) {
                            // Without a job object from the server, a default PrintJob carrying
                            // only the code and printed status is published.
                            val activeJob = data.job ?: PrintJob()
                            val mergedJob = activeJob.copy(
                                printCode = data.printCode,
                                status = if (data.isPrinted == true) "PRINTED" else activeJob.status,
                                printStatus = if (data.isPrinted == true) "printed" else activeJob.printStatus
                            )
                            _activePrintJob.value = mergedJob
                        } else if (data != null) {
                            // Clear stale print code job state if we have no active code
                            _activePrintJob.value = null
                        }
                    }
                } catch (e: Exception) {
                    // Ignore getPrintCode errors
                }

                val response = apiClient.apiService.getPrintJobs()
                if (response.isSuccessful && response.body() != null) {
                    val jobs = response.body()!!.getItemList()
                    _printJobs.value = jobs
                    
                    // Only auto-select job if none was explicitly set
                    if (_activePrintJob.value == null) {
                        // Priority is a job ready to print, then an unprinted job with a code,
                        // then any job with a code. Example: with no ready job, a printed job A
                        // with a code and an unprinted job B with a code, B is picked. If nothing
                        // matches, the active job stays null.
                        val readyJob = jobs.find { it.isReadyToPrint }
                        if (readyJob != null) {
                            _activePrintJob.value = readyJob
                        } else {
                            val pendingWithCode = jobs.find { !it.isPrinted && !it.printCode.isNullOrBlank() }
                            if (pendingWithCode != null) {
                                _activePrintJob.value = pendingWithCode
                            } else {
                                val anyWithCode = jobs.find { !it.printCode.isNullOrBlank() }
                                if (anyWithCode != null) {
                                    _activePrintJob.value = anyWithCode
                                }
                            }
                        }
                    }
                    Result.success(jobs)
                } else {
                    // A 401 is returned as IllegalAccessException; the print-code result from the
                    // first step stays published either way.
                    if (response.code() == 401) {
                        Result.failure(IllegalAccessException("Session expired. Please log in."))
                    } else {
                        Result.failure(Exception(extractErrorMessage(response)))
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }


    // Fetches the active print job from the API, falling back through several endpoints,
    // and publishes the result.
    suspend fun fetchActivePrintJob(): Result<PrintJob?> = withContext(Dispatchers.IO) {
        // Tries up to four sources in order. For each: a 2xx answers and returns, a 401 returns
        // session-expired, a 5xx returns the server error, a 404 moves on silently, and any other
        // status or exception is remembered as lastError before moving on. A 2xx from the first
        // step answers even when no code exists, so later steps run only when that first call
        // fails or throws.
        var lastError: Throwable? = null
        try {
            // STEP 1: Ask the backend for the print code using the print-code endpoint
            val printCodeResp = apiClient.apiService.getPrintCode()
            if (printCodeResp.isSuccessful) {
                val data = printCodeResp.body()?.data
                // A job is shown only if the backend returns hasCode == true and a non-blank code.
                if (data != null && data.hasCode == true && !data.printCode.isNullOrBlank()) {
                    val baseJob = data.job ?: PrintJob()
                    val prefilledJob = baseJob.copy(
                        printCode = data.printCode,
                        status = if (data.isPrinted == true) "PRINTED" else baseJob.status,
                        printStatus = if (data.isPrinted == true) "printed" else baseJob.printStatus
                    )
                    _activePrintJob.value = prefilledJob
                    return@withContext Result.success(prefilledJob)
                } else {
                    _activePrintJob.value = null
                    return@withContext Result.success(null)
                }
            } else if (printCodeResp.code() == 401) {
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (printCodeResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(printCodeResp)))
            } else if (printCodeResp.code() != 404) {
                lastError = Exception(extractErrorMessage(printCodeResp))
            }
        } catch (e: Exception) {
            lastError = e
        }

        // STEP 2: If the print-code endpoint gave no answer, fall back to the active print-code endpoint
        try {
            val activeResp = apiClient.apiService.getActivePrintCode()
            if (activeResp.isSuccessful) {
                // A 2xx without data publishes and returns null as the active job.
                _activePrintJob.value = activeResp.body()?.data
                return@withContext Result.success(activeResp.body()?.data)
            } else if (activeResp.code() == 401) {
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (activeResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(activeResp)))
            } else if (activeResp.code() != 404) {
                lastError = Exception(extractErrorMessage(activeResp))
            }
        } catch (e: Exception) {
            lastError = e
        }

        // STEP 3: If the active endpoint gave no answer, fall back to the alternative endpoint
        try {
            val activeCodeResp = apiClient.apiService.getActivePrintCodeAlt()
            if (activeCodeResp.isSuccessful) {
                _activePrintJob.value = activeCodeResp.body()?.data
                return@withContext Result.success(activeCodeResp.body()?.data)
            } else if (activeCodeResp.code() == 401) {
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (activeCodeResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(activeCodeResp)))
            } else if (activeCodeResp.code() != 404) {
                lastError = Exception(extractErrorMessage(activeCodeResp))
            }
        } catch (e: Exception) {
            lastError = e
        }

        // STEP 4: Fall back to the print job list and pick the active job from it
        try {
            val listResp = apiClient.apiService.getPrintJobs()
            if (listResp.isSuccessful && listResp.body() != null) {
                val jobs = listResp.body()!!.getItemList()
                _printJobs.value = jobs
                // Prefer a job ready to print, then an unprinted job with a code, then any job with a code
                val liveJob = jobs.firstOrNull { it.isReadyToPrint }
                    ?: jobs.firstOrNull { !it.isPrinted && it.printCode.isNotBlank() }
                    ?: jobs.firstOrNull { it.printCode.isNotBlank() }
                _activePrintJob.value = liveJob
                return@withContext Result.success(liveJob)
            } else if (listResp.code() == 401) {
                return@withContext Result.failure(IllegalAccessException("Session expired. Please log in."))
            } else if (listResp.code() >= 500) {
                return@withContext Result.failure(Exception(extractErrorMessage(listResp)))
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return@withContext Result.failure(e)
        }

        // lastError comes from the most recent stage that failed with a status other than 401, 5xx
        // or 404, or threw.
        if (lastError != null) {
            return@withContext Result.failure(lastError)
        }
        // Reached when the list call returned a non-2xx status other than 401 and 5xx and no
        // earlier stage recorded an error; the currently published job is returned unchanged.
        return@withContext Result.success(_activePrintJob.value)
    }

    /**
     * Validates the session by contacting the profile endpoint and updates SessionState accordingly.
     */
    suspend fun validateSessionWithServer(): SessionValidationResult = withContext(Dispatchers.IO) {
        // Without an auth cookie no request is made; the session is cleared and the user is
        // treated as signed out.
        if (!apiClient.cookieJar.hasAuthCookie()) {
            sessionManager.clearSession(apiClient.cookieJar)
            return@withContext SessionValidationResult.Unauthenticated
        }

        // CHECKING is set only after the cookie check, so a user without a cookie goes straight to
        // the cleared state.
        sessionManager.setSessionState(SessionState.CHECKING)
        try {
            val response = apiClient.apiService.getProfile()
            if (response.isSuccessful && response.body() != null) {
                val profileResponse = response.body()!!
                val user = profileResponse.getConfirmedUser()
                // The CSRF token is saved as soon as a profile body arrives, before the success
                // check, so it is stored even when the profile reports failure.
                profileResponse.getEffectiveCsrfToken()?.takeIf { it.isNotBlank() }?.let { token ->
                    sessionManager.saveCsrfToken(token)
                }
                if (profileResponse.isSuccess() && user != null) {
                    // Check bonus status as well
                    val statusResp = try {
                        val sr = apiClient.apiService.getCollegeStatus()
                        if (sr.isSuccessful && sr.body()?.data != null) sr.body()!!.data else null
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        null
                    }

                    // When the bonus is claimed, the student, email-verified and bonus flags are
                    // forced on and college fields from the status fill in or replace the
                    // profile's.
                    val finalUser = if (statusResp != null && statusResp.isBonusClaimed) {
                        user.copy(
                            hasClaimedBonus = true,
                            collegeEmail = statusResp.collegeEmail ?: user.collegeEmail,
                            enrollmentNumber = statusResp.enrollmentNumber ?: user.enrollmentNumber,
                            isEmailVerified = true,
                            isStudentVerified = true,
                            collegeName = statusResp.collegeName ?: user.collegeName
                        )
                    } else {
                        user
                    }

                    sessionManager.saveSession(finalUser)
                    sessionManager.setSessionState(SessionState.AUTHENTICATED(finalUser))
                    return@withContext SessionValidationResult.Success(finalUser)
                } else {
                    // Profile response reported failure or carried no user
                    sessionManager.clearSession(apiClient.cookieJar)
                    return@withContext SessionValidationResult.Unauthenticated
                }
            } else {
                // Remove session on 401/403
                if (response.code() == 401 || response.code() == 403) {
                    // Only 401 and 403 sign the user out. Other server errors keep the session so
                    // a temporary outage does not log anyone out.
                    sessionManager.clearSession(apiClient.cookieJar)
                    return@withContext SessionValidationResult.Unauthenticated
                } else {
                    // The cached user travels with the NETWORK_ERROR state so the UI can keep
                    // showing the last known profile while offline.
                    val cached = sessionManager.getCachedUser()
                    val errMsg = "PrintBee server temporarily unavailable (HTTP ${response.code()})."
                    sessionManager.setSessionState(SessionState.NETWORK_ERROR(errMsg, cached))
                    return@withContext SessionValidationResult.NetworkError(errMsg)
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) {
                throw e
            }
            // Exceptions other than cancellation are treated like a server outage: the session is
            // kept and NETWORK_ERROR carries the cached user.
            val cached = sessionManager.getCachedUser()
            val errMsg = "Connection issue: ${e.localizedMessage ?: "Unable to connect to server."}"
            sessionManager.setSessionState(SessionState.NETWORK_ERROR(errMsg, cached))
            return@withContext SessionValidationResult.NetworkError(errMsg)
        }
    }

    /**
     * The startup session check: the server check above, which also updates SessionState.
     */
    suspend fun validateStartupSessionInBackground(): SessionValidationResult = validateSessionWithServer()

    /**
     * Calculates the print price locally.
     */
    fun calculateLocalPrice(
        pageCount: Int,
        mode: PrintMode,
        paperSize: PaperSize,
        sides: Sides,
        copies: Int
    ): PriceCalculationResponse {
        // Base page cost: colour = 10.0, otherwise 2.0
        val basePerPage = if (mode == PrintMode.COLOR) 10.0 else 2.0

        // Multipliers
        val paperMultiplier = when (paperSize) {
            // The when is an expression with no else branch, so it must cover every PaperSize
            // value; adding a size will not compile until a multiplier is given here.
            PaperSize.A3 -> 2.0
            PaperSize.LEGAL -> 1.2
            PaperSize.A4 -> 1.0
        }
        // Double-sided printing takes 15 percent off the per-page rate.
        val sidesMultiplier = if (sides == Sides.DOUBLE) 0.85 else 1.0

        // The per-page rate is rounded to two decimals before use. Colour on A3 double-sided gives
        // 10.0 × 2.0 × 0.85 = 17.0, and black-and-white on legal double-sided gives 2.0 × 1.2 ×
        // 0.85 = 2.04.
        val pricePerPage = Math.round((basePerPage * paperMultiplier * sidesMultiplier) * 100.0) / 100.0
        // The total uses the already rounded rate and is rounded again: 5 pages × 2.04 × 3 copies
        // = 30.6. No range check is made, so zero pages or zero copies give a total of 0.0.
        val total = Math.round((pageCount * pricePerPage * copies) * 100.0) / 100.0

        // The whole total is charged to the student.
        return PriceCalculationResponse(
            pricePerPage = pricePerPage,
            totalAmountAlias = total,
            amount = total
        )
    }

    /**
     * Fetches the wallet CSRF token from the server and stores it; falls back to the stored token.
     */
    suspend fun fetchWalletCsrf(): Result<String> = withContext(Dispatchers.IO) {
        // The token inside data is preferred over one at the root of the body, and a non-blank
        // token is saved to the session before returning. A 404 fails at once without the
        // fallback. Other HTTP failures, a blank token and exceptions other than cancellation fall
        // back to the token already stored, and fail only if none is stored. Many methods call
        // this before or after a 403, so each successful call refreshes sessionManager.csrfToken
        // for later calls.
        try {
            val response = apiClient.apiService.getWalletCsrf()
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                val dataToken = body.data?.getEffectiveToken()
                val rootToken = body.effectiveCsrfToken
                val token = dataToken ?: rootToken
                if (!token.isNullOrBlank()) {
                    sessionManager.saveCsrfToken(token)
                    return@withContext Result.success(token)
                }
            } else {
                if (response.code() == 404) {
                    return@withContext Result.failure(IllegalStateException("Server-issued CSRF token endpoint not found. Please ensure /api/mobile/wallet-csrf.php is deployed on the server."))
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }

        // Fall back to the stored CSRF token
        val configuredToken = sessionManager.csrfToken
        if (configuredToken.isNullOrBlank()) {
            Result.failure(IllegalStateException("Server-issued CSRF token is missing. Please ensure /api/mobile/wallet-csrf.php is deployed on the server."))
        } else {
            Result.success(configuredToken)
        }
    }

    /**
     * The wallet payment is built with the job and this repository and then invoked directly, so
     * PrintBeeRepositoryPayWithWallet must declare a suspend invoke operator returning the same
     * Result type.
     */
    suspend fun payWithWallet(job: PrintJob): Result<PrintJob> = PrintBeeRepositoryPayWithWallet(job, this)()

}
