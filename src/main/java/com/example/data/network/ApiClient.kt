/*
 * Builds the Retrofit service for the app's API calls on an OkHttp client that shares the given
 * cookie jar and sends every call through three interceptors. Requests pass them in the order they
 * were added, so the diagnostic interceptor sits closest to the network. Responses come back the
 * other way, so diagnostics record the raw server status and content type before the error
 * interceptor rewrites non-JSON replies into a JSON error body. A 401 on a matched path hands the
 * cookie jar to the session manager, and each completed call adds an entry to an observable log
 * capped at 50.
 */
package com.example.data.network

import android.content.Context
import android.util.Log
import com.example.data.session.PersistentCookieJar
import com.example.data.session.SessionManager
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClient(
    context: Context,
    val sessionManager: SessionManager,
    val cookieJar: PersistentCookieJar
) {

    /**
     * Kept private so only addDiagnosticEntry changes it, and collectors see a read-only view with
     * the newest entry first.
     */
    private val _diagnosticLogs = MutableStateFlow<List<DiagnosticLogEntry>>(emptyList())
    val diagnosticLogs: StateFlow<List<DiagnosticLogEntry>> = _diagnosticLogs.asStateFlow()

    companion object {
        private const val TAG = "PrintBeeDiagnostics"
    }

    /**
     * Adapters registered with add are consulted before the reflective factory that addLast puts
     * at the end, so the four hand-written adapters win for their types.
     */
    private val moshi = Moshi.Builder()
        .add(UserJsonAdapter())
        .add(PrintJobJsonAdapter())
        .add(WalletTransactionJsonAdapter())
        .add(WalletBalanceResponseJsonAdapter())
        .addLast(KotlinJsonAdapterFactory())
        .build()

    // 1. Header Interceptor: Adds Accept and User-Agent headers
    private val headerInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", "PrintBee-Android/1.0 (Example Labs)")

        chain.proceed(requestBuilder.build())
    }

    // 2. Error Interceptor: Sanitizes HTML server responses to clean JSON errors
    private val apiErrorInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())

        // Intercept HTML responses and failed responses that are not JSON
        val contentType = response.body?.contentType()?.toString()?.lowercase() ?: ""
        // An empty content type, as when there is no body, counts as non-JSON but not HTML, so it
        // is rewritten only when the status is a failure.
        val isHtml = contentType.contains("text/html")
        val isNonJson = !contentType.contains("application/json") && !contentType.contains("text/json")

        if (isHtml || (isNonJson && !response.isSuccessful)) {
            // string() reads and closes the whole body, so the original can't be passed on and the
            // response is rebuilt with a new body below.
            val rawBody = response.body?.string() ?: ""
            Log.w(TAG, "[API Sanitizer] Intercepted non-JSON response (${response.code}) for ${chain.request().url}: $rawBody")

            // Detect common PHP or Server errors from HTML
            val cleanMessage = when {
                // Branches are checked in order, so an HTML page with a title reports that title
                // even on a 404 or 500; for example, a body holding <title>Not Found</title> gives
                // "Not Found".
                rawBody.contains("<title>", ignoreCase = true) -> {
                    val titleRegex = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE)
                    titleRegex.find(rawBody)?.groupValues?.get(1)?.trim() ?: "Server error (${response.code})"
                }
                rawBody.contains("Fatal error", ignoreCase = true) -> {
                    "Server processing error. Please try again."
                }
                response.code == 404 -> "Endpoint not found on PrintBee server (${chain.request().url.encodedPath})"
                response.code == 500 -> "PrintBee server error. Please try again shortly."
                response.code == 502 || response.code == 503 -> "PrintBee server is temporarily unavailable."
                else -> "Server returned unexpected response (${response.code})."
            }

            // JSONObject.quote adds the surrounding quotes and escapes quotes and backslashes, so
            // a title that contains them still yields valid JSON.
            val sanitizedJson = """
                {
                    "status": "ERROR",
                    "success": false,
                    "message": ${JSONObject.quote(cleanMessage)},
                    "data": null
                }
            """.trimIndent()

            val newResponseBody = sanitizedJson.toResponseBody("application/json; charset=utf-8".toMediaTypeOrNull())
            // A 2xx HTML page is turned into a failure. For example, 200 becomes 400, while 502
            // stays 502.
            val newCode = if (response.code in 200..299) 400 else response.code

            return@Interceptor response.newBuilder()
                .code(newCode)
                .header("Content-Type", "application/json; charset=utf-8")
                .body(newResponseBody)
                .build()
        }

        response
    }

    // 3. Diagnostic Interceptor: Logs request, timing, auth cookie presence, and invalid 401s
    private val diagnosticInterceptor = Interceptor { chain ->
        val request = chain.request()
        val startTime = System.currentTimeMillis()
        val endpoint = request.url.encodedPath
        val method = request.method
        // Read before proceeding, so it reflects the jar's state at send time, before the response
        // can store new cookies.
        val authSent = cookieJar.hasAuthCookie()

        Log.d(TAG, "--> $method $endpoint (AuthCredentialsSent: $authSent)")

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            val duration = System.currentTimeMillis() - startTime
            Log.e(TAG, "<-- $method $endpoint FAILED (${duration}ms): ${e.message}")
            throw e
        }

        val duration = System.currentTimeMillis() - startTime
        val statusCode = response.code
        val contentType = response.body?.contentType()?.toString() ?: "unknown"
        // This runs inside the error interceptor, so it sees the server's own content type, and an
        // HTML reply is recorded as not JSON.
        val isJsonValid = contentType.contains("application/json") || contentType.contains("text/json")

        Log.d(TAG, "<-- $statusCode $method $endpoint (${duration}ms, ContentType: $contentType)")

        // Build and store diagnostic entry
        addDiagnosticEntry(
            DiagnosticLogEntry(
                method = method,
                endpoint = endpoint,
                statusCode = statusCode,
                durationMs = duration,
                isSuccess = statusCode in 200..299,
                isJsonValid = isJsonValid,
                authSent = authSent,
                message = "Status $statusCode, Type: $contentType"
            )
        )

        // 4. Session Invalid 401 Detection Handling
        if (statusCode == 401) {
            // This is a substring match on the path, so "jobs/" covers jobs/list.php and
            // jobs/detail.php, while a 401 from auth/login.php leaves the session alone.
            val isProtectedEndpoint = endpoint.contains("auth/me.php") || endpoint.contains("jobs/") || endpoint.contains("wallet-balance.php")
            if (isProtectedEndpoint) {
                Log.w(TAG, "[Session Invalid] Confirmed 401 Unauthorized received for $endpoint. Server revoked session.")
                // Trigger session expiration change
                sessionManager.handleSessionExpired(cookieJar)
            }
        }

        response
    }

    private fun addDiagnosticEntry(entry: DiagnosticLogEntry) {
        // update retries on a concurrent change, so entries from parallel calls are all kept.
        _diagnosticLogs.update { logs ->
            val currentList = logs.toMutableList()
            currentList.add(0, entry) // Insert newest at index 0
            // Keep max 50 recent entries
            if (currentList.size > 50) {
                // Only one entry is added per update, so dropping the last one keeps the list at
                // 50 at most, and the 51st call pushes out the oldest.
                currentList.removeAt(currentList.size - 1)
            }
            currentList
        }
    }

    /**
     * Declared after the interceptors and before apiService, because Kotlin initializes properties
     * in declaration order.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor(headerInterceptor)
        .addInterceptor(apiErrorInterceptor)
        .addInterceptor(diagnosticInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Created when ApiClient is constructed. Retrofit's builder throws if the base URL does not
     * end with '/'.
     */
    val apiService: PrintBeeApiService = Retrofit.Builder()
        .baseUrl(ApiConfig.BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(PrintBeeApiService::class.java)
}
