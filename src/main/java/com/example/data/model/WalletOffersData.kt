package com.example.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.collections.emptyList

/**
 * Either key may carry the list. getItemList prefers offers even when that list is empty.
 */
@JsonClass(generateAdapter = true)
data class WalletOffersData(
    @Json(name = "offers") val offers: List<RechargeOffer>? = null,
    @Json(name = "data")  val nestedOffers: List<RechargeOffer>? = null
) {
    /** Returns offers, falling back to nestedOffers, then to an empty list. */
    fun getItemList(): List<RechargeOffer> = offers ?: nestedOffers ?: emptyList()
}
