/*
 * Declares the Retrofit contract for the printing backend: each suspend method maps to one
 * relative PHP path, and Retrofit turns a call into an HTTP request whose body is encoded from the
 * request model and whose reply is decoded into the response model. Every method returns Response,
 * so a non-2xx status comes back as a value the caller must check with isSuccessful rather than as
 * an exception, while transport failures still throw. Most results wrap their payload in
 * BaseApiResponse, and a few endpoints are decoded directly into their own types. Several paths
 * have both a JSON-body method and a form-encoded method, and the caller picks the one whose
 * encoding and response shape it needs.
 */
package com.example.data.network

import com.example.data.model.AuthSession
import com.example.data.model.BaseApiResponse
import com.example.data.model.CashfreeLaunchRequest
import com.example.data.model.CashfreeLaunchResponse
import com.example.data.model.CashfreeOrderRequest
import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.CashfreeStatusRequest
import com.example.data.model.CashfreeStatusResponse
import com.example.data.model.ClaimBonusResponse
import com.example.data.model.CollegeStatusResponse
import com.example.data.model.CsrfTokenData
import com.example.data.model.ForgotPasswordRequest
import com.example.data.model.ForgotPasswordResponse
import com.example.data.model.KioskBeginCodeData
import com.example.data.model.KioskBeginCodeRequest
import com.example.data.model.KioskClaimData
import com.example.data.model.KioskClaimRequest
import com.example.data.model.KioskConfirmData
import com.example.data.model.KioskConfirmRequest
import com.example.data.model.KioskConnectData
import com.example.data.model.KioskConnectRequest
import com.example.data.model.KioskInfo
import com.example.data.model.KioskValidationRequest
import com.example.data.model.LoginRequest
import com.example.data.model.PriceCalculationRequest
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintCodeData
import com.example.data.model.PrintJob
import com.example.data.model.PrintJobListResponse
import com.example.data.model.ProcessDocumentRequest
import com.example.data.model.ProcessDocumentResponse
import com.example.data.model.RegisterRequest
import com.example.data.model.ResetPasswordRequest
import com.example.data.model.SendCollegeOtpRequest
import com.example.data.model.SendEmailOtpRequest
import com.example.data.model.SendEmailOtpResponse
import com.example.data.model.SendOtpRequest
import com.example.data.model.SendOtpResponse
import com.example.data.model.SendWhatsappOtpRequest
import com.example.data.model.SendWhatsappOtpResponse
import com.example.data.model.UploadDocumentResponse
import com.example.data.model.User
import com.example.data.model.UserProfileResponse
import com.example.data.model.VerifyCollegeOtpRequest
import com.example.data.model.VerifyEmailOtpRequest
import com.example.data.model.VerifyEmailOtpResponse
import com.example.data.model.VerifyPaymentRequest
import com.example.data.model.VerifyPaymentResponse
import com.example.data.model.VerifyResetOtpRequest
import com.example.data.model.VerifyWhatsappOtpRequest
import com.example.data.model.VerifyWhatsappOtpResponse
import com.example.data.model.WalletBalanceResponse
import com.example.data.model.WalletOffersData
import com.example.data.model.WalletPayRequest
import com.example.data.model.WalletPayResponse
import com.example.data.model.WalletTransaction
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * No method declares a header or token parameter, so identifying the signed-in user is left to how
 * the Retrofit instance and its HTTP client are built. Paths have no leading slash and are
 * resolved against the base URL, which Retrofit requires to end in a slash.
 */
interface PrintBeeApiService {
    // ─── Authentication Endpoints ─────────────────────────────────────────────
    @POST("auth/login.php")
    suspend fun login(@Body request: LoginRequest): Response<BaseApiResponse<AuthSession>>

    @POST("auth/register.php")
    suspend fun register(@Body request: RegisterRequest): Response<BaseApiResponse<User>>

    /**
     * Decoded straight into UserProfileResponse rather than a BaseApiResponse wrapper, so callers
     * read its fields without unwrapping a payload.
     */
    @GET("auth/me.php")
    suspend fun getProfile(): Response<UserProfileResponse>

    @POST("auth/forgot-password.php")
    suspend fun sendForgotPassword(@Body request: ForgotPasswordRequest): Response<BaseApiResponse<ForgotPasswordResponse>>

    /**
     * Sends no body and decodes the payload as an untyped map, so nothing typed comes back beyond
     * the wrapper itself.
     */
    @POST("auth/logout.php")
    suspend fun logout(): Response<BaseApiResponse<Map<String, Any>>>

    /**
     * Same path as sendForgotPassword but form-encoded. A null csrf makes Retrofit leave that
     * field out of the body entirely.
     */
    @FormUrlEncoded
    @POST("auth/forgot-password.php")
    suspend fun sendForgotPasswordLinkForm(
        @Field("email") email: String,
        @Field("csrf") csrf: String? = null
    ): Response<BaseApiResponse<ForgotPasswordResponse>>

    // ─── Wallet Endpoints ─────────────────────────────────────────────────────
    @GET("wallet-csrf.php")
    suspend fun getWalletCsrf(): Response<BaseApiResponse<CsrfTokenData>>

    @GET("wallet-offers.php")
    suspend fun getRechargeOffers(): Response<BaseApiResponse<WalletOffersData>>

    /**
     * Unlike most wallet calls here, the reply is decoded directly into WalletBalanceResponse with
     * no wrapper.
     */
    @GET("wallet-balance.php")
    suspend fun getWalletBalance(): Response<WalletBalanceResponse>

    @GET("wallet-transactions.php")
    suspend fun getTransactions(): Response<BaseApiResponse<List<WalletTransaction>>>

    /**
     * Posts with no body and decodes WalletBalanceResponse directly, while activateWalletForm hits
     * the same path with a csrf field and expects that type nested inside BaseApiResponse. A
     * caller switching between the two must read the result differently.
     */
    @POST("wallet-activate.php")
    suspend fun activateWallet(): Response<WalletBalanceResponse>

    @FormUrlEncoded
    @POST("wallet-activate.php")
    suspend fun activateWalletForm(
        @Field("csrf") csrf: String
    ): Response<BaseApiResponse<WalletBalanceResponse>>

    /**
     * offerId is always required. Omitted orderAmount and referenceId are filled from their
     * defaults before Retrofit sees the call, and because they are non-null they are still sent.
     * For example, a call with only offerId = 3 sends offer_id=3 and order_amount=0.0. The csrf
     * field is dropped when null.
     */
    @FormUrlEncoded
    @POST("wallet-recharge-create.php")
    suspend fun createRechargeOrderForm(
        @Field("offer_id") offerId: Long,
        @Field("order_amount") orderAmount: Double = 0.0,
        @Field("reference_id") referenceId: String = "",
        @Field("csrf") csrf: String? = null
    ): Response<BaseApiResponse<CashfreeOrderResponse>>

    /**
     * JSON-body counterpart of createRechargeOrderForm, and it decodes the same response type.
     */
    @POST("wallet-recharge-create.php")
    suspend fun createRechargeOrder(@Body request: CashfreeOrderRequest): Response<BaseApiResponse<CashfreeOrderResponse>>

    @POST("wallet-recharge-verify.php")
    suspend fun verifyRechargePayment(@Body request: VerifyPaymentRequest): Response<BaseApiResponse<VerifyPaymentResponse>>

    /**
     * Unlike the other form variants, csrf here is non-null, so it is always sent.
     */
    @FormUrlEncoded
    @POST("wallet-recharge-verify.php")
    suspend fun verifyRechargePaymentForm(
        @Field("order_id") orderId: String,
        @Field("csrf") csrf: String
    ): Response<BaseApiResponse<VerifyPaymentResponse>>

    /**
     * Print payments reuse the recharge order and verification models but post to their own paths.
     */
    @POST("payment-create.php")
    suspend fun createPrintPayment(@Body request: CashfreeOrderRequest): Response<BaseApiResponse<CashfreeOrderResponse>>

    @POST("payment-verify.php")
    suspend fun verifyPrintPayment(@Body request: VerifyPaymentRequest): Response<BaseApiResponse<VerifyPaymentResponse>>

    // ─── Print Job & College Endpoints ────────────────────────────────────────
    @POST("wallet-pay.php")
    suspend fun walletPayPrint(@Body request: WalletPayRequest): Response<BaseApiResponse<WalletPayResponse>>

    /**
     * Decoded without the BaseApiResponse wrapper, like getProfile.
     */
    @GET("jobs/list.php")
    suspend fun getPrintJobs(): Response<PrintJobListResponse>

    @GET("college-status.php")
    suspend fun getCollegeStatus(): Response<BaseApiResponse<CollegeStatusResponse>>

    /**
     * The payload is an untyped map, so any field the caller reads must be looked up by key and
     * cast.
     */
    @POST("college-otp-send.php")
    suspend fun sendCollegeOtp(@Body request: SendCollegeOtpRequest): Response<BaseApiResponse<Map<String, Any>>>

    /**
     * Carries separate enrollment and enrollment_number fields. Both are non-null and always sent,
     * while csrf is omitted when null.
     */
    @FormUrlEncoded
    @POST("college-otp-send.php")
    suspend fun sendCollegeOtpForm(
        @Field("college_email") collegeEmail: String,
        @Field("enrollment") enrollment: String,
        @Field("enrollment_number") enrollmentNumber: String,
        @Field("csrf") csrf: String? = null
    ): Response<BaseApiResponse<Map<String, Any>>>

    @POST("college-otp-verify.php")
    suspend fun verifyCollegeOtp(@Body request: VerifyCollegeOtpRequest): Response<BaseApiResponse<ClaimBonusResponse>>

    /**
     * Repeats the email and enrollment fields of the send call alongside the otp. It decodes the
     * same ClaimBonusResponse as the JSON variant.
     */
    @FormUrlEncoded
    @POST("college-otp-verify.php")
    suspend fun verifyCollegeOtpForm(
        @Field("college_email") collegeEmail: String,
        @Field("enrollment") enrollment: String,
        @Field("enrollment_number") enrollmentNumber: String,
        @Field("otp") otp: String,
        @Field("csrf") csrf: String? = null
    ): Response<BaseApiResponse<ClaimBonusResponse>>

    // ─── Document & Payment Gateway Endpoints ─────────────────────────────────
    @POST("process.php")
    suspend fun processDocument(@Body request: ProcessDocumentRequest): Response<ProcessDocumentResponse>

    @POST("price.php")
    suspend fun calculatePrice(@Body request: PriceCalculationRequest): Response<BaseApiResponse<PriceCalculationResponse>>

    @POST("cashfree-launch.php")
    suspend fun cashfreeLaunch(@Body request: CashfreeLaunchRequest): Response<BaseApiResponse<CashfreeLaunchResponse>>

    @POST("cashfree-status.php")
    suspend fun cashfreeStatus(@Body request: CashfreeStatusRequest): Response<BaseApiResponse<CashfreeStatusResponse>>

    // ─── Print Code & Upload Endpoints ────────────────────────────────────────
    @GET("print-code.php")
    suspend fun getPrintCode(): Response<BaseApiResponse<PrintCodeData>>

    /**
     * This method and getActivePrintCode decode the same PrintJob payload from two different
     * paths. Which one a caller uses decides which server script answers.
     */
    @GET("jobs/active-code.php")
    suspend fun getActivePrintCodeAlt(): Response<BaseApiResponse<PrintJob>>

    @GET("jobs/active.php")
    suspend fun getActivePrintCode(): Response<BaseApiResponse<PrintJob>>

    @Multipart
    @POST("upload.php")
    suspend fun uploadDocument(
        @Part document: MultipartBody.Part
    ): Response<UploadDocumentResponse>

    // Auth API
    @POST("auth/send-otp.php")
    suspend fun sendOtp(@Body request: SendOtpRequest): Response<BaseApiResponse<SendOtpResponse>>

    /**
     * Shares auth/send-otp.php with sendOtp. The two differ only in the request model that is
     * serialized and the response model that is decoded.
     */
    @POST("auth/send-otp.php")
    suspend fun sendEmailOtp(@Body request: SendEmailOtpRequest): Response<BaseApiResponse<SendEmailOtpResponse>>

    /**
     * This method and verifyEmailOtp post the same request model to the same path but decode the
     * reply as VerifyEmailOtpResponse or as AuthSession. The choice decides which fields the
     * caller can read.
     */
    @POST("auth/verify-otp.php")
    suspend fun verifyEmailOtpV2(@Body request: VerifyEmailOtpRequest): Response<BaseApiResponse<VerifyEmailOtpResponse>>

    @POST("auth/verify-otp.php")
    suspend fun verifyEmailOtp(@Body request: VerifyEmailOtpRequest): Response<BaseApiResponse<AuthSession>>

    @POST("auth/send-whatsapp-otp.php")
    suspend fun sendWhatsappOtp(@Body request: SendWhatsappOtpRequest): Response<BaseApiResponse<SendWhatsappOtpResponse>>

    @POST("auth/verify-whatsapp-otp.php")
    suspend fun verifyWhatsappOtp(@Body request: VerifyWhatsappOtpRequest): Response<BaseApiResponse<VerifyWhatsappOtpResponse>>

    /**
     * This call and resetPassword both return untyped map payloads, so results are read by key.
     */
    @POST("auth/verify-reset-otp.php")
    suspend fun verifyResetOtp(@Body request: VerifyResetOtpRequest): Response<BaseApiResponse<Map<String, Any>>>

    @POST("auth/reset-password.php")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): Response<BaseApiResponse<Map<String, Any>>>

    /**
     * Each kiosk method posts its own request model and decodes its own payload type. The
     * interface itself imposes no order between them.
     */
    @POST("kiosk/validate.php")
    suspend fun validateKiosk(@Body request: KioskValidationRequest): Response<BaseApiResponse<KioskInfo>>

    // Kiosk Terminal API
    @POST("kiosk/connect.php")
    suspend fun connectKiosk(@Body request: KioskConnectRequest): Response<BaseApiResponse<KioskConnectData>>

    @POST("kiosk/begin-code.php")
    suspend fun beginCodeKiosk(@Body request: KioskBeginCodeRequest): Response<BaseApiResponse<KioskBeginCodeData>>

    /**
     * claim-print.php and confirm-print.php are resolved at the base path, not under kiosk/ like
     * validate, connect and begin-code.
     */
    @POST("claim-print.php")
    suspend fun claimKioskPrint(@Body request: KioskClaimRequest): Response<BaseApiResponse<KioskClaimData>>

    @POST("confirm-print.php")
    suspend fun confirmKioskPrint(@Body request: KioskConfirmRequest): Response<BaseApiResponse<KioskConfirmData>>
}
