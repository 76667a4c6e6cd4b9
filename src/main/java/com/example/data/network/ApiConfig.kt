package com.example.data.network

object ApiConfig {
    /**
     * Must end with '/'. Retrofit rejects other base URLs, and the relative endpoints below
     * resolve under /api/mobile/. Read once from the system property printbee.api.baseUrl (the
     * stand-in server and the tests point it at 127.0.0.1); the public URL is the default.
     */
    val BASE_URL: String = System.getProperty("printbee.api.baseUrl", "https://api.printshop.example/api/mobile/")
    
    // Config for Cashfree Test Mode
    const val CASHFREE_ENVIRONMENT = "TEST"
    
    // Welcome student bonus amount
    const val STUDENT_WELCOME_BONUS_AMOUNT = 10.0

    // Eligible College domains
    val ELIGIBLE_COLLEGE_DOMAINS = listOf("@first-college.example", "@second-college.example")

    /**
     * ApiClient matches auth/me.php, jobs/ and wallet-balance.php by substring to detect an
     * expired session. Renaming or moving these paths changes which 401s log the user out.
     */
    object Endpoints {
        // Authentication
        const val REGISTER = "auth/register.php"
        const val LOGIN = "auth/login.php"
        const val LOGOUT = "auth/logout.php"
        const val GET_PROFILE = "auth/me.php"
        const val SEND_OTP = "auth/send-otp.php"
        const val SEND_WHATSAPP_OTP = "auth/send-whatsapp-otp.php"
        const val VERIFY_WHATSAPP_OTP = "auth/verify-whatsapp-otp.php"
        // Same path as SEND_OTP but a separate constant, so changing one does not change the
        // other.
        const val SEND_EMAIL_OTP = "auth/send-otp.php" // Same endpoint as SEND_OTP
        const val VERIFY_EMAIL_OTP = "auth/verify-otp.php"
        const val FORGOT_PASSWORD = "auth/forgot-password.php"
        const val VERIFY_RESET_OTP = "auth/verify-reset-otp.php"
        const val RESET_PASSWORD = "auth/reset-password.php"

        // Print Job Upload & Status
        const val UPLOAD_DOCUMENT = "upload.php"
        const val GET_PRINT_JOBS = "jobs/list.php"
        const val GET_PRINT_JOB_DETAIL = "jobs/detail.php"
        const val CALCULATE_PRICE = "price.php"
        
        // Document Processing
        const val PROCESS_DOCUMENT = "process.php"
        
        // Print Code Fetching
        const val GET_PRINT_CODE = "print-code.php"

        // Payments and Claiming
        const val CREATE_PRINT_PAYMENT = "payment-create.php"
        const val VERIFY_PRINT_PAYMENT = "payment-verify.php"
        const val CONFIRM_PRINT_JOB = "confirm-print.php"
        const val CLAIM_BONUS = "claim-welcome-bonus.php"
        const val CLAIM_PRINT_JOB = "claim-print.php"

        // Wallet
        const val GET_WALLET_BALANCE = "wallet-balance.php"
        const val GET_TRANSACTIONS = "wallet-transactions.php"
        const val GET_WALLET_CSRF = "wallet-csrf.php"
        const val GET_RECHARGE_OFFERS = "wallet-offers.php"
        const val WALLET_ACTIVATE = "wallet-activate.php"
        const val WALLET_PAY_PRINT = "wallet-pay.php"
        
        // AMOUNT RECHARGE
        const val VERIFY_RECHARGE_PAYMENT = "wallet-recharge-verify.php"
        const val CREATE_RECHARGE_ORDER = "wallet-recharge-create.php"
        const val CASHFREE_LAUNCH = "cashfree-launch.php"
        const val CASHFREE_STATUS = "cashfree-status.php"

        // Kiosk
        const val VALIDATE_KIOSK = "kiosk/validate.php"
        const val KIOSK_CONNECT = "kiosk/connect.php"
        const val KIOSK_BEGIN_CODE = "kiosk/begin-code.php"
        const val KIOSK_PRINT_STATUS = "print/status.php"
        // Both active-code paths sit under jobs/, so a 401 from either expires the session.
        const val GET_ACTIVE_PRINT_CODE_ALT = "jobs/active-code.php"
        const val GET_ACTIVE_PRINT_CODE = "jobs/active.php"

        // College Status & Verification
        const val COLLEGE_STATUS = "college-status.php"
        const val SEND_COLLEGE_OTP = "college-otp-send.php"
        const val VERIFY_COLLEGE_OTP = "college-otp-verify.php"
        
        // Alias of VERIFY_EMAIL_OTP
        const val VERIFY_EMAIL_OTP_V2 = "auth/verify-otp.php"
    }
}
