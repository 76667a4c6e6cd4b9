/*
 * Lists the kinds of transaction that a ledger entry can record.
 */
package com.example.data.model

enum class TransactionType {
    RECHARGE,
    WELCOME_BONUS,
    PRINT_PAYMENT,
    REFUND,
    ADMIN_CREDIT
}
