package com.example

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.data.model.Wallet
import com.example.data.session.SessionManager
import com.example.ui.navigation.Screen
import com.example.ui.viewmodel.PrintBeeViewModel

/**
 * Opts the whole class into the experimental Material 3, layout and shared-transition APIs, so
 * members can use them without annotating each one. Dropping an entry brings back the opt-in
 * warning or error at every use of that API in the class. registerNavRoutes repeats the
 * shared-transition opt-in, so removing only the class-level one does not affect that function.
 */
@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalLayoutApi::class,
    ExperimentalSharedTransitionApi::class
)
/**
 * FragmentActivity rather than a plain ComponentActivity. The review-order, checkout, recharge and
 * profile screens all receive this activity typed as MainActivity, so they can use
 * FragmentActivity APIs on it. Changing the base class changes what those screens can call. Each
 * screen also receives the composable lambda's receiver and its back-stack entry. That receiver is
 * the animated content scope of the route, and navigation arguments are read from the entry, so
 * both must be passed on as they are.
 */
class MainActivity : FragmentActivity() {
    
    // Registers the navigation routes, from Splash to KioskPrintStatus, with their arguments and screen content.
    @OptIn(ExperimentalSharedTransitionApi::class)
    private fun registerNavRoutes(
        navGraphBuilder: NavGraphBuilder,
        activity: MainActivity,
        navController: NavHostController,
        viewModel: PrintBeeViewModel,
        sessionManager: SessionManager,
        isLoading: State<Boolean>,
        uiMessage: State<String?>,
        currentUser: State<User?>,
        wallet: State<Wallet?>,
        transactions: State<List<Transaction>>,
        printJobs: State<List<PrintJob>>,
        currentDoc: State<DocumentItem?>,
        printMode: State<String?>,
        paperSize: State<String>,
        sides: State<String>,
        copies: State<Int>,
        priceSummary: State<com.example.domain.pricing.PriceSummary?>,
        uploadProgress: State<Float?>,
        activeJob: State<PrintJob?>,
        rechargeOffers: State<List<RechargeOffer>>,
        isAuthenticating: androidx.compose.runtime.MutableState<Boolean>,
        isAppLocked: androidx.compose.runtime.MutableState<Boolean>,
        walletError: State<String?>,
        printJobError: State<String?>,
        isPrintJobLoading: State<Boolean>,
        isPrintJobAuthError: State<Boolean>,
        regStep: State<Int>,
        regName: State<String>,
        regMobile: State<String>,
        regEmail: State<String>,
        emailCooldownSec: State<Int>,
        whatsappCooldownSec: State<Int>,
        collegeStep: State<Int>,
        collegeEnrollment: State<String>,
        collegeEmail: State<String>,
        collegeOtp: State<String>,
        sessionState: State<SessionState>,
        deepLinkIntent: State<DeepLinkIntent?>,
        appTheme: State<PrintBeeTheme>,
        isAppLockEnabled: State<Boolean>,
        kioskConnectData: State<com.example.data.model.KioskSessionResponse?>
    ) {
        // 1. Splash Screen
        navGraphBuilder.composable(Screen.Splash.route) { backStackEntry ->
            splashContent(sessionManager, viewModel, navController, sessionState, deepLinkIntent, this, backStackEntry)
        }

        // 2. Intro Screen
        navGraphBuilder.composable(Screen.Intro.route) { backStackEntry ->
            introContent(sessionManager, viewModel, navController, this, backStackEntry)
        }

        // 3. Welcome Screen
        navGraphBuilder.composable(Screen.Welcome.route) { backStackEntry ->
            welcomeContent(navController, this, backStackEntry)
        }

        // 4. Login Screen
        navGraphBuilder.composable(Screen.Login.route) { backStackEntry ->
            loginContent(viewModel, navController, isLoading, uiMessage, this, backStackEntry)
        }

        // 5. Forgot Password Screen
        navGraphBuilder.composable(Screen.ForgotPassword.route) { backStackEntry ->
            forgotPasswordContent(viewModel, navController, isLoading, uiMessage, this, backStackEntry)
        }

        // 6. Register Screen
        navGraphBuilder.composable(Screen.Register.route) { backStackEntry ->
            registerContent(
                viewModel,
                navController,
                regStep,
                regName,
                regMobile,
                regEmail,
                isLoading,
                uiMessage,
                emailCooldownSec,
                whatsappCooldownSec,
                this,
                backStackEntry
            )
        }

        // 7. Verify OTP Screen (Email)
        navGraphBuilder.composable(
            route = Screen.VerifyOtp.route,
            arguments = listOf(
                navArgument("email") {
                    // String type, like every argument in this graph. Even "amount" on the
                    // checkout and success routes is a string, with "0" and "" as defaults, so
                    // turning it into a number is left to the screen that reads it. Changing a
                    // type here also means changing the matching route pattern in Screen and every
                    // navigate call that builds it.
                    type = NavType.StringType
                    // The empty default makes "email" optional. A route that omits it still
                    // resolves and the screen gets the default, so no missing-argument error is
                    // raised. The same pattern covers most arguments below, so every screen that
                    // reads them has to handle getting the default instead of a real value.
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            verifyOtpContent(
                viewModel,
                navController,
                isLoading,
                uiMessage,
                this,
                backStackEntry
            )
        }

        // 8. Home Screen
        navGraphBuilder.composable(Screen.Home.route) { backStackEntry ->
            homeContent(navController, viewModel, currentUser, wallet, printJobs, activeJob, this, backStackEntry)
        }

        // 9. Upload Screen
        navGraphBuilder.composable(Screen.Upload.route) { backStackEntry ->
            uploadContent(
                viewModel,
                navController,
                currentDoc,
                isLoading,
                uiMessage,
                uploadProgress,
                this,
                backStackEntry
            )
        }

        // 10. Print Options
        navGraphBuilder.composable(Screen.PrintOptions.route) { backStackEntry ->
            printOptionsContent(
                viewModel,
                navController,
                currentDoc,
                printMode,
                paperSize,
                sides,
                copies,
                priceSummary,
                this,
                backStackEntry
            )
        }

        // 11. Review Order
        navGraphBuilder.composable(Screen.ReviewOrder.route) { backStackEntry ->
            reviewOrderContent(
                viewModel,
                navController,
                activity,
                currentDoc,
                printMode,
                paperSize,
                sides,
                copies,
                priceSummary,
                wallet,
                isLoading,
                this,
                backStackEntry
            )
        }

        // 12. Cashfree Checkout
        navGraphBuilder.composable(
            route = Screen.CashfreeCheckout.route,
            arguments = listOf(
                navArgument("purpose") { type = NavType.StringType; defaultValue = "ORDER" },
                navArgument("amount") { type = NavType.StringType; defaultValue = "0" },
                navArgument("referenceId") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            cashfreeCheckoutContent(
                viewModel,
                activity,
                navController,
                isLoading,
                this,
                backStackEntry
            )
        }

        // 13. Payment Success
        navGraphBuilder.composable(
            route = Screen.PaymentSuccess.route,
            arguments = listOf(
                navArgument("code") { type = NavType.StringType; defaultValue = "" },
                navArgument("amount") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            paymentSuccessContent(
                navController,
                this,
                backStackEntry
            )
        }

        // 14. Print Code Screen
        navGraphBuilder.composable(Screen.PrintCode.route) { backStackEntry ->
            printCodeContent(
                viewModel,
                navController,
                activeJob,
                printJobs,
                isPrintJobLoading,
                printJobError,
                isPrintJobAuthError,
                this,
                backStackEntry
            )
        }

        // 15. My Prints
        navGraphBuilder.composable(Screen.MyPrints.route) { backStackEntry ->
            myPrintsContent(
                viewModel,
                navController,
                printJobs,
                this,
                backStackEntry
            )
        }

        // 16. Wallet
        navGraphBuilder.composable(Screen.Wallet.route) { backStackEntry ->
            walletContent(
                navController,
                viewModel,
                wallet,
                currentUser,
                transactions,
                walletError,
                this,
                backStackEntry
            )
        }

        // 17. Recharge Wallet
        navGraphBuilder.composable(Screen.RechargeWallet.route) { backStackEntry ->
            rechargeWalletContent(
                viewModel,
                activity,
                navController,
                rechargeOffers,
                isLoading,
                this,
                backStackEntry
            )
        }

        // 18. College Bonus Verification
        navGraphBuilder.composable(Screen.CollegeBonus.route) { backStackEntry ->
            collegeBonusContent(
                viewModel,
                navController,
                currentUser,
                collegeStep,
                collegeEnrollment,
                collegeEmail,
                collegeOtp,
                isLoading,
                uiMessage,
                this,
                backStackEntry
            )
        }

        // 19. Transaction History
        navGraphBuilder.composable(Screen.TransactionHistory.route) { backStackEntry ->
            transactionHistoryContent(
                navController,
                transactions,
                this,
                backStackEntry
            )
        }

        // 20. Profile
        navGraphBuilder.composable(Screen.Profile.route) { backStackEntry ->
            profileContent(
                viewModel,
                navController,
                isAppLockEnabled,
                activity,
                sessionManager,
                currentUser,
                appTheme,
                isAuthenticating,
                isAppLocked,
                this,
                backStackEntry
            )
        }

        // 21. Terms of Service
        navGraphBuilder.composable(Screen.Terms.route) { backStackEntry ->
            termsContent(navController, this, backStackEntry)
        }

        // 22. Privacy Policy
        navGraphBuilder.composable(Screen.PrivacyPolicy.route) { backStackEntry ->
            privacyPolicyContent(navController, this, backStackEntry)
        }

        // 23. Kiosk QR Scanner
        navGraphBuilder.composable(Screen.KioskQrScanner.route) { backStackEntry ->
            kioskQrScannerContent(viewModel, navController, isLoading, uiMessage, this, backStackEntry)
        }

        // 24. Kiosk Connected
        navGraphBuilder.composable(
            route = Screen.KioskConnected.route,
            arguments = listOf(
                navArgument("qrToken") { type = NavType.StringType; defaultValue = "" },
                navArgument("reservationToken") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            kioskConnectedContent(navController, kioskConnectData, this, backStackEntry)
        }

        // 25. Print With Code
        navGraphBuilder.composable(
            route = Screen.PrintWithCode.route,
            arguments = listOf(
                navArgument("qrToken") { type = NavType.StringType; defaultValue = "" },
                navArgument("reservationToken") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            printWithCodeContent(viewModel, navController, kioskConnectData, printJobs, isLoading, uiMessage, this, backStackEntry)
        }

        // 26. Confirm Kiosk Print
        navGraphBuilder.composable(
            route = Screen.ConfirmKioskPrint.route,
            arguments = listOf(
                navArgument("qrToken") { type = NavType.StringType; defaultValue = "" },
                navArgument("reservationToken") { type = NavType.StringType; defaultValue = "" },
                navArgument("printCode") { type = NavType.StringType; defaultValue = "" },
                navArgument("claimToken") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            confirmKioskPrintContent(viewModel, navController, activeJob, kioskConnectData, isLoading, uiMessage, this, backStackEntry)
        }

        // 27. Kiosk Print Status
        navGraphBuilder.composable(
            route = Screen.KioskPrintStatus.route,
            arguments = listOf(
                navArgument("claimToken") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            kioskPrintStatusContent(navController, this, backStackEntry)
        }

    }

}
