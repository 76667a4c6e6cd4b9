/*
 * Holds one recharge offer read from JSON, with each amount stored both as a Long paise count and
 * as an optional Double alias; every property has a default, so missing names still build an
 * object.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RechargeOffer(
    @Json(name = "id") val id: Long = 1L,
    @Json(name = "title") val title: String = "",
    @Json(name = "pay_paise") val payPaise: Long = 0L,
    @Json(name = "bonus_paise") val bonusPaise: Long = 0L,
    @Json(name = "total_credit_paise") val totalCreditPaise: Long = 0L,
    @Json(name = "pay_amount") val payAmountAlias: Double? = null,
    @Json(name = "bonus_amount") val bonusAmountAlias: Double? = null,
    @Json(name = "total_credit") val totalCreditAlias: Double? = null,
    @Json(name = "tag") val tag: String = "",
    @Json(name = "is_popular") val isPopular: Boolean = false
) {
    /**
     * A non-null alias wins even when it is zero; otherwise, for example, payPaise 12345 gives
     * 123.45.
     */
    val payAmount: Double get() = payAmountAlias ?: if (payPaise > 0) payPaise / 100.0 else 0.0
    val bonusAmount: Double get() = bonusAmountAlias ?: if (bonusPaise > 0) bonusPaise / 100.0 else 0.0
    /**
     * With no alias and no positive total, the result is the sum of the other two getters:
     * payPaise 10000 and bonusPaise 500 give 105.0.
     */
    val totalCredit: Double get() = totalCreditAlias ?: if (totalCreditPaise > 0) totalCreditPaise / 100.0 else (payAmount + bonusAmount)
}
