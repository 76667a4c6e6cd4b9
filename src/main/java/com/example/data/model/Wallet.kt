package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Represents the user's wallet balance.
 * @property totalBalance Total available balance
 * @property rechargeBalance Recharge amount
 * @property bonusBalance Bonus amount
 * @property heldBalance Balance currently held
 */
@JsonClass(generateAdapter = true)
data class Wallet(
    @Json(name = "total_balance") val totalBalance: Double = 0.0,
    @Json(name = "recharge_balance") val rechargeBalance: Double = 0.0,
    @Json(name = "bonus_balance") val bonusBalance: Double = 0.0,
    @Json(name = "held_balance") val heldBalance: Double = 0.0,
    
    // Raw balance plus amounts in paise
    @Json(name = "balance") val rawBalance: Double? = null,
    @Json(name = "available_paise") val availablePaise: Long? = null,
    @Json(name = "paid_paise") val paidPaise: Long? = null,
    @Json(name = "bonus_paise") val bonusPaise: Long? = null,
    
    val isVerified: Boolean = false,
    val isStale: Boolean = false,
    val lastVerifiedAt: Long? = null
) {
    /**
     * Normalized rupee values for UI display.
     * The paise fields take precedence when present.
     */
    val displayTotal: Double get() = when {
        // A present paise value wins even when zero, so 0 paise shows 0.0 without falling back;
        // 12345 paise shows as 123.45.
        availablePaise != null -> availablePaise / 100.0
        // Rupee fields count only when positive; a zero or negative total falls through to the raw
        // balance, then to 0.0.
        totalBalance > 0 -> totalBalance
        rawBalance != null && rawBalance > 0 -> rawBalance
        else -> 0.0
    }

    /**
     * Same precedence as the total, but with no raw fallback.
     */
    val displayRecharge: Double get() = when {
        paidPaise != null -> paidPaise / 100.0
        rechargeBalance > 0 -> rechargeBalance
        else -> 0.0
    }

    val displayBonus: Double get() = when {
        bonusPaise != null -> bonusPaise / 100.0
        bonusBalance > 0 -> bonusBalance
        else -> 0.0
    }
}
