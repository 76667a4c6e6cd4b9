/*
 * Holds the server's verification result, with every field optional and null by default.
 * isCredited counts a payment as credited when credited is true or when status matches PAID or
 * SUCCESS.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifyPaymentResponse(
    @Json(name = "credited") val credited: Boolean? = null,
    @Json(name = "gateway_status") val gatewayStatus: String? = null,
    @Json(name = "amount_paise") val amountPaise: Long? = null,
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "print_code") val printCode: String? = null,
    @Json(name = "new_balance") val newBalance: Double? = null
) {
    /**
     * A null status makes equals return false, so a response with all fields null yields false.
     */
    fun isCredited(): Boolean {
        return credited == true || status.equals("PAID", ignoreCase = true) || status.equals("SUCCESS", ignoreCase = true)
    }
}
