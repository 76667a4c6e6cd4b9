/*
 * A plain wallet transaction record, with no JSON annotations. Every property has a default, so it
 * can be built with no arguments.
 */
package com.example.data.model

/**
 * Amount is kept both as a Double and as Long paise fields, which default to null.
 */
data class WalletTransaction(
    val id: String? = null,
    val type: String = "TRANSACTION",
    val title: String = "Transaction",
    val amount: Double = 0.0,
    val isCredit: Boolean = true,
    val date: String = "",
    val status: String = "SUCCESS",
    val referenceId: String? = null,

    val kind: String? = null,
    val note: String? = null,
    val description: String? = null,
    val paidDeltaPaise: Long? = null,
    val bonusDeltaPaise: Long? = null,
    val amountPaise: Long? = null,
    val createdAt: String? = null,
    val timestamp: String? = null
)
