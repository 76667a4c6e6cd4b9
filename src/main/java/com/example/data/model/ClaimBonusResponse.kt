/*
 * Holds the bonus-claim reply; missing keys fall back to a 10.0 bonus, 0.0 balance and empty
 * message.
 */
package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ClaimBonusResponse(
    @param:Json(name = "bonus_amount")
    val bonusAmount: Double = 10.0,
    @param:Json(name = "new_wallet_balance")
    val newWalletBalance: Double = 0.0,
    @param:Json(name = "message")
    val message: String = ""
)
