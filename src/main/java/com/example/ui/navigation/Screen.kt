/*
 * Defines each navigation route as a string pattern in which braced segments are arguments that
 * the object's createRoute fills in. Each createRoute builds a concrete path by substituting
 * values in the same order as the pattern. The built string and the registered route must
 * therefore keep the same segment layout for navigation to match.
 */
package com.example.ui.navigation

/**
 * Navigation routes
 */
sealed class Screen(val route: String) {
    // Auth Flow
    object Splash : Screen("splash")
    object Intro : Screen("intro")
    object Welcome : Screen("welcome")
    object Login : Screen("login")
    object Register : Screen("register")
    object ForgotPassword : Screen("forgot_password")
    object VerifyOtp : Screen("verify_otp/{email}") {
        fun createRoute(email: String) = "verify_otp/$email"
    }

    object Home : Screen("home")
    object MyPrints : Screen("my_prints")
    object Upload : Screen("upload")
    object Wallet : Screen("wallet")
    object Profile : Screen("profile")

    // Main Flow - Print Options
    object PrintOptions : Screen("print_options")
    object PrintCode : Screen("print_code")
    
    // Dynamic Args
    object PrintWithCode : Screen("print_with_code/{qrToken}/{reservationToken}") {
        /**
         * A blank reservation token becomes the literal "none", so the segment is never empty; for
         * example, ("abc", "") gives print_with_code/abc/none.
         */
        fun createRoute(qrToken: String, reservationToken: String): String =
            "print_with_code/$qrToken/${reservationToken.ifBlank { "none" }}"
    }
    
    object KioskConnected : Screen("kiosk_connected/{qrToken}/{reservationToken}") {
        fun createRoute(qrToken: String, reservationToken: String): String =
            "kiosk_connected/$qrToken/${reservationToken.ifBlank { "none" }}"
    }
    
    /**
     * Unlike the reservation token in other routes, the claim token gets no placeholder when blank
     * and is inserted as given.
     */
    object KioskPrintStatus : Screen("kiosk_print_status/{claimToken}") {
        fun createRoute(claimToken: String): String =
            "kiosk_print_status/$claimToken"
    }
    
    /**
     * Blank reservation and claim tokens map to different placeholders, "none" and "claim_none";
     * printCode is inserted as given.
     */
    object ConfirmKioskPrint : Screen("confirm_kiosk_print/{qrToken}/{reservationToken}/{printCode}/{claimToken}") {
        fun createRoute(qrToken: String, reservationToken: String, printCode: String, claimToken: String): String =
            "confirm_kiosk_print/$qrToken/${reservationToken.ifBlank { "none" }}/$printCode/${claimToken.ifBlank { "claim_none" }}"
    }

    // Secondary Routes
    object KioskQrScanner : Screen("kiosk_qr_scanner")
    object TransactionHistory : Screen("transaction_history")
    object Notifications : Screen("notifications")
    object HelpSupport : Screen("help_support")
    object PrivacyPolicy : Screen("privacy_policy")
    object Terms : Screen("terms")
    object About : Screen("about")

    object RechargeWallet : Screen("recharge_wallet")
    object ReviewOrder : Screen("review_order")
    object CollegeBonus : Screen("college_bonus")

    object CashfreeCheckout : Screen("cashfree_checkout/{purpose}/{amount}/{referenceId}") {
        /**
         * The amount is written with Double's toString, so ("p", 50.0, "r1") becomes
         * cashfree_checkout/p/50.0/r1.
         */
        fun createRoute(purpose: String, amount: Double, referenceId: String) =
            "cashfree_checkout/$purpose/$amount/$referenceId"
    }

    object PaymentSuccess : Screen("payment_success/{code}/{amount}") {
        /**
         * Uses the same Double formatting as checkout: code "X1" with 20.0 yields
         * payment_success/X1/20.0.
         */
        fun createRoute(code: String, amount: Double) =
            "payment_success/$code/$amount"
    }
}
