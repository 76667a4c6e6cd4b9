package com.example.ui.screens.print

/** Which checkout path the user picked. */
enum class PaymentChoice { WALLET, CASHFREE }
