package com.example.ui.screens.payment

/**
 * Which Cashfree payment method the user picked.
 */
enum class CashfreeMethod { UPI_GPAY, UPI_PHONEPE, UPI_PAYTM, CARDS, NETBANKING }
