/*
 * Holds a price quote decoded from JSON, where the page count and the total can each arrive under
 * two keys. The computed properties below pick one value from those alternatives, with fixed
 * fallbacks.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PriceCalculationResponse(
    @Json(name = "job_token") val jobToken: String? = null,
    @Json(name = "pages") val pages: Int? = null,
    @Json(name = "page_count") val pageCount: Int? = null,
    @Json(name = "price_per_page") val pricePerPage: Double = 0.0,
    @Json(name = "subtotal") val subtotal: Double = 0.0,
    @Json(name = "tax") val tax: Double = 0.0,
    @Json(name = "total_amount") val totalAmountAlias: Double? = null,
    @Json(name = "amount") val amount: Double? = null,
    @Json(name = "formatted_amount") val formattedAmount: String? = null,
    @Json(name = "status") val status: String? = null,
    @Json(name = "wallet_eligible") val walletEligible: Boolean? = null
) {
    /**
     * A positive page_count wins, then a positive pages, else 1; for example, page_count 0 and
     * pages 3 gives 3.
     */
    val effectivePages: Int
        get() = pageCount?.takeIf { it > 0 } ?: pages?.takeIf { it > 0 } ?: 1

    /**
     * amount is used even when it is 0.0; subtotal counts only above zero, so with both totals
     * null and subtotal -2.0 this gives 0.0.
     */
    val totalAmount: Double
        get() = amount ?: totalAmountAlias ?: subtotal.takeIf { it > 0 } ?: 0.0
}
