package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A partial or empty body still parses, and isConfirmedPaid is then false. printStatus and amount
 * never affect isConfirmedPaid.
 */
@JsonClass(generateAdapter = true)
data class CashfreeStatusResponse(
    @Json(name = "status") val status: String? = null,
    @Json(name = "payment_status") val paymentStatus: String? = null,
    @Json(name = "print_status") val printStatus: String? = null,
    @Json(name = "is_paid") val isPaid: Boolean? = null,
    @Json(name = "print_code") val printCode: String? = null,
    @Json(name = "amount") val amount: Double? = null,
    @Json(name = "order_id") val orderId: String? = null,
    @Json(name = "job_token") val jobToken: String? = null
) {
    /**
     * True when the paid flag is set, a payment or order status reports "paid" / "SUCCESS",
     * or a non-blank print code has been issued.
     */
    val isConfirmedPaid: Boolean
        get() = isPaid == true
            || "paid".equals(paymentStatus, ignoreCase = true)
            || "paid".equals(status, ignoreCase = true)
            || "SUCCESS".equals(status, ignoreCase = true)
            || printCode?.isNotBlank() == true
}
