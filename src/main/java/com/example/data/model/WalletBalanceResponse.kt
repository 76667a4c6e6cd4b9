/*
 * Turns a wallet balance reply, whose fields may arrive under alternative names or nested in data,
 * into single values. Derived properties merge duplicate tokens and success flags. toWallet checks
 * top-level paise first, then nested data, and divides paise by 100.
 */
package com.example.data.model

data class WalletBalanceResponse(
    val ok: Boolean? = null,
    val success: Boolean? = null,
    val status: String? = null,
    val message: String? = null,
    val currency: String? = null,
    val availablePaise: Long? = null,
    val paidPaise: Long? = null,
    val bonusPaise: Long? = null,
    val csrfToken: String? = null,
    val csrf: String? = null,
    val activated: Boolean? = null,
    val hasClaimedBonus: Boolean? = null,
    val bonusClaimed: Boolean? = null,
    val isStudentVerified: Boolean? = null,
    val collegeEmail: String? = null,
    val enrollmentNumber: String? = null,
    val collegeName: String? = null,
    val transactions: List<WalletTransaction> = emptyList(),
    val data: Wallet? = null
) {
    /**
     * Blank tokens count as absent. csrfToken wins when both are non-blank, so csrfToken "" with
     * csrf "x" gives "x".
     */
    val effectiveCsrfToken: String?
        get() = csrfToken?.takeIf { it.isNotBlank() } ?: csrf?.takeIf { it.isNotBlank() }

    /**
     * Only the two claim flags count; student verification or a college email alone doesn't.
     */
    val isBonusClaimed: Boolean
        get() = hasClaimedBonus == true || bonusClaimed == true

    /**
     * Any one signal is enough. A reply carrying availablePaise counts as success even when ok is
     * false.
     */
    val isSuccess: Boolean
        get() = ok == true || success == true || status.equals("SUCCESS", ignoreCase = true) || availablePaise != null

    /**
     * Builds a Wallet from the top-level paise fields, falling back to the nested data when they are absent.
     */
    fun toWallet(): Wallet {
        // For example, availablePaise 12345 gives 123.45. Without any paise value, a nested
        // totalBalance is used only if it is positive, then a positive rawBalance, else 0.0.
        val total = when {
            availablePaise != null -> availablePaise / 100.0
            data?.availablePaise != null -> data.availablePaise / 100.0
            // A zero or negative nested totalBalance falls through to rawBalance rather than being
            // used.
            data != null && data.totalBalance > 0.0 -> data.totalBalance
            data?.rawBalance != null && data.rawBalance > 0.0 -> data.rawBalance
            else -> 0.0
        }
        // Same precedence as total, but with no rawBalance fallback.
        val recharge = when {
            paidPaise != null -> paidPaise / 100.0
            data?.paidPaise != null -> data.paidPaise / 100.0
            data != null && data.rechargeBalance > 0.0 -> data.rechargeBalance
            else -> 0.0
        }
        val bonus = when {
            bonusPaise != null -> bonusPaise / 100.0
            // For example, with top-level bonusPaise null and data.bonusPaise 50, bonus becomes
            // 0.5.
            data?.bonusPaise != null -> data.bonusPaise / 100.0
            data != null && data.bonusBalance > 0.0 -> data.bonusBalance
            else -> 0.0
        }
        // rawBalance always equals total, isVerified is always true and isStale always false,
        // whatever the response held.
        return Wallet(
            totalBalance = total,
            rechargeBalance = recharge,
            bonusBalance = bonus,
            heldBalance = data?.heldBalance ?: 0.0,
            rawBalance = total,
            availablePaise = availablePaise ?: data?.availablePaise,
            paidPaise = paidPaise ?: data?.paidPaise,
            bonusPaise = bonusPaise ?: data?.bonusPaise,
            isVerified = true,
            isStale = false,
            lastVerifiedAt = System.currentTimeMillis()
        )
    }
}
