package com.example

import android.os.SystemClock
import android.widget.Toast
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.data.model.PrintJob
import com.example.data.session.SessionManager
import com.example.ui.navigation.Screen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.util.AppLockHelper

/**
 * Main activity: collects the screen state, verifies pending Cashfree payments on resume,
 * navigates after payments and guards the app with a biometric App Lock and its setup dialog.
 */
class MainActivity : FragmentActivity() {

    /**
     * Uses the monotonic clock, so changing the device time cannot skip or force a re-lock. The
     * shown code resets it only on a successful unlock.
     */
    private var lastInteractionTime: Long = SystemClock.elapsedRealtime()

    @Composable
    fun MainScreen() {
        // Bind backend ViewModel directly to functional frontend presentation layer
        val viewModel: PrintBeeViewModel = viewModel()
        val navController = rememberNavController()

        // Subscribe to state changes
        val sessionState by viewModel.currentSessionState.collectAsState()
        val isLoggedIn by viewModel.isLoggedIn.collectAsState()
        val currentUser by viewModel.currentUser.collectAsState()
        val wallet by viewModel.wallet.collectAsState()
        val walletError by viewModel.walletError.collectAsState()
        val rechargeOffers by viewModel.rechargeOffers.collectAsState()
        val transactions by viewModel.transactions.collectAsState()
        val printJobs by viewModel.printJobs.collectAsState()
        val activeJob by viewModel.activeJob.collectAsState()
        val kioskConnectData by viewModel.kioskConnectData.collectAsState()
        val printJobError by viewModel.printJobError.collectAsState()
        val isPrintJobAuthError by viewModel.isPrintJobAuthError.collectAsState()
        val isPrintJobLoading by viewModel.isPrintJobLoading.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        val uploadProgress by viewModel.uploadProgress.collectAsState()
        val currentDoc by viewModel.currentDoc.collectAsState()
        val printMode by viewModel.printMode.collectAsState()
        val paperSize by viewModel.paperSize.collectAsState()
        val sides by viewModel.sides.collectAsState()
        val copies by viewModel.copies.collectAsState()
        val priceSummary by viewModel.priceSummary.collectAsState()
        val uiMessage by viewModel.uiMessage.collectAsState()
        val collegeStep by viewModel.collegeStep.collectAsState()
        val collegeEnrollment by viewModel.collegeEnrollment.collectAsState()
        val collegeEmail by viewModel.collegeEmail.collectAsState()
        val collegeOtp by viewModel.collegeOtp.collectAsState()
        val regStep by viewModel.regStep.collectAsState()
        val regName by viewModel.regName.collectAsState()
        val regMobile by viewModel.regMobile.collectAsState()
        val regEmail by viewModel.regEmail.collectAsState()

        val emailCooldownSec by viewModel.emailCooldownSec.collectAsState()
        val whatsappCooldownSec by viewModel.whatsappCooldownSec.collectAsState()

        // Handle deep links and payment callbacks
        val deepLinkIntent by viewModel.deepLinkIntent.collectAsState()

        // Handle Cashfree activity resumption, callback, and auto-verification
        val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
        // Keyed on the owner, so the observer is re-registered if the lifecycle owner changes.
        DisposableEffect(lifecycleOwner) {
            registerSessionResumeObserver(
                lifecycleOwner = lifecycleOwner,
                sessionManager = sessionManager,
                viewModel = viewModel,
                navController = navController,
                scope = this
            )
        }
        handleCashfreeCallback(deepLinkIntent, viewModel, navController)

        val activeUid = currentUser?.id
        // App Lock setting of the signed-in user, re-read when the user changes
        val isAppLockEnabled by remember(activeUid) {
            // Always false with no signed-in user, so the overlay below is not composed.
            derivedStateOf { activeUid != null && sessionManager.isAppLockEnabledForUser(activeUid) }
        }
        var isAppLocked by remember { mutableStateOf(false) }
        var isAuthenticating by remember { mutableStateOf(false) }
        // Offer the setup dialog until the user has finished App Lock setup
        var showSetupDialog by remember(activeUid) {
            // Keyed on the user, so each signed-in user gets their own setup decision. It stays
            // false while nobody is signed in.
            mutableStateOf(activeUid != null && !sessionManager.isAppLockSetupDoneForUser(activeUid))
        }

        fun triggerBiometricUnlock(onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
            // Stops a second biometric prompt from stacking on one that is still open. Both
            // callbacks below clear the flag, or every later unlock would be blocked.
            if (isAuthenticating) return
            isAuthenticating = true
            AppLockHelper.showBiometricPrompt(
                activity = this@MainActivity,
                title = "PrintBee Security",
                subtitle = "Unlock securely to continue",
                onSuccess = {
                    isAuthenticating = false
                    isAppLocked = false
                    lastInteractionTime = SystemClock.elapsedRealtime()
                    onSuccess()
                },
                onError = { err ->
                    isAuthenticating = false
                    onError(err)
                }
            )
        }

        // Re-lock the app when it returns from the background
        DisposableEffect(Unit) {
            // Reads the user from sessionManager at event time, not from activeUid. This effect is
            // keyed on Unit and registered once, so a captured activeUid would stay stale.
            val lifecycleObserver = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME) {
                    val uid = sessionManager.currentUser.value?.id
                    if (!uid.isNullOrBlank() && sessionManager.isAppLockEnabledForUser(uid)) {
                        // Example: unlocked at 100000 ms and back at 160000 ms gives a gap of
                        // 60000, which meets the limit and locks.
                        val currentTime = SystemClock.elapsedRealtime()
                        // Re-lock if user was away for at least 60 seconds
                        if (currentTime - lastInteractionTime >= 60000) {
                            isAppLocked = true
                        }
                    }
                }
            }
            val processOwner = ProcessLifecycleOwner.get()
            // Observes the whole process, not this activity, so moving between screens of the app
            // never counts as returning from the background.
            processOwner.lifecycle.addObserver(lifecycleObserver)
            onDispose {
                processOwner.lifecycle.removeObserver(lifecycleObserver)
            }
        }

        if (isAppLockEnabled) {
            com.example.ui.screens.AppLockOverlay(
                isLocked = isAppLocked,
                isAuthenticating = isAuthenticating,
                onUnlockRequested = {
                    triggerBiometricUnlock()
                },
                colors = Sunset
            )
        }

        // Confirming marks setup done only after a successful biometric check. An error leaves the
        // dialog open, while dismissing marks it done so it is not offered again.
        if (showSetupDialog && activeUid != null) {
            com.example.ui.screens.AppLockSetupDialog(
                colors = Sunset,
                onConfirm = {
                    triggerBiometricUnlock(
                        onSuccess = {
                            sessionManager.setAppLockEnabledForUser(activeUid, true)
                            sessionManager.setAppLockSetupDoneForUser(activeUid, true)
                            showSetupDialog = false
                            Toast.makeText(this@MainActivity, "App Lock enabled successfully!", Toast.LENGTH_SHORT).show()
                        },
                        onError = {
                            Toast.makeText(this@MainActivity, "Authentication required to enable App Lock.", Toast.LENGTH_SHORT).show()
                        }
                    )
                },
                onDismiss = {
                    sessionManager.setAppLockSetupDoneForUser(activeUid, true)
                    showSetupDialog = false
                }
            )
        }

        // App-wide standard snackbar feedback state observer!
        val androidFeedbackHost = remember { SnackbarHostState() }

        androidFeedbackHost.HandleUiMessages(uiMessage)

        val isOnboarded by viewModel.isOnboarded.collectAsState()

        // Uses the Sunset palette until onboarding is finished.
        val activeColors = if (isOnboarded) ActiveColors else Sunset

        // Mount the theme for the current onboarding state
        PrintBeeTheme(darkTheme = false, colors = activeColors) {
            PrintBeeAppRoot(
                viewModel = viewModel,
                navController = navController,
                snackbarHostState = androidFeedbackHost
            )
        }
    }

    @Composable
    private fun handleCashfreeCallback(
        deepLinkIntent: android.content.Intent?,
        viewModel: PrintBeeViewModel,
        navController: NavHostController
    ) {
        val dataUri = deepLinkIntent?.data ?: return
        if (dataUri.scheme == "printbee" && dataUri.host == "cashfree-callback") {
            val orderId = dataUri.getQueryParameter("order_id")
            val tokenStr = dataUri.getQueryParameter("token")
            val walletOrderId = dataUri.getQueryParameter("wallet_order_id")
            val amountStr = dataUri.getQueryParameter("amount")
            // The bonus is read as a whole number. A missing or non-integer value counts as 0.0.
            val bonusStr = dataUri.getQueryParameter("bonus")?.toIntOrNull()?.toDouble() ?: 0.0
            
            // Checked before order_id, so a link carrying both is handled as a wallet recharge.
            // Without a token, neither branch verifies.
            if (walletOrderId != null && tokenStr != null) {
                viewModel.verifyCashfreeRecharge(
                    walletOrderId = walletOrderId,
                    depositToken = tokenStr,
                    amountFallback = amountStr?.toDoubleOrNull() ?: 0.0,
                    bonusFallback = bonusStr,
                    onSuccess = {
                        navController.navigate(Screen.PaymentSuccess.createRoute("none", (amountStr?.toDoubleOrNull() ?: 0.0) + bonusStr)) {
                            // Removes the entries above Wallet, so Back from the success screen
                            // returns to Wallet.
                            popUpTo(Screen.Wallet.route)
                        }
                    }
                )
            } else if (orderId != null && tokenStr != null) {
                viewModel.autoVerifyCashfreePayment(orderId, tokenStr) { paidJob ->
                    navController.navigate(Screen.PaymentSuccess.createRoute(paidJob.printCode, paidJob.totalPrice)) {
                        // Removes the entries above Home, so Back from the success screen returns
                        // to Home.
                        popUpTo(Screen.Home.route)
                    }
                }
            }
            // This function runs on every recomposition of MainScreen. Clearing the deep link
            // stops the same callback from being verified twice. Only links with the matching
            // scheme and host are cleared.
            viewModel.clearDeepLink()
        }
    }

}

/**
 * Returns the onDispose result so it can be the last expression of DisposableEffect. Disposing
 * removes the observer again.
 */
private fun registerSessionResumeObserver(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    sessionManager: SessionManager,
    viewModel: PrintBeeViewModel,
    navController: NavHostController,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        onSessionResume(sessionManager, viewModel, navController, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return scope.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun onSessionResume(
    sessionManager: SessionManager,
    viewModel: PrintBeeViewModel,
    navController: NavHostController,
    event: androidx.lifecycle.Lifecycle.Event
) {
    // Runs on every resume, including the return from the Cashfree checkout.
    if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
        // Auto-verify pending Cashfree payment if it was previously initiated in the last 30 minutes
        val pendingOrder = sessionManager.getPendingCashfreePayment()
        if (pendingOrder != null) {
            // 30 * 60 * 1000 = 1,800,000 ms. Uses the wall clock to compare with the stored
            // timestamp. Older entries are not verified here.
            val isRecent = System.currentTimeMillis() - pendingOrder.timestamp < 30 * 60 * 1000L
            if (isRecent) {
                viewModel.autoVerifyCashfreePayment(pendingOrder.orderId, pendingOrder.jobToken) { paidJob ->
                    navigateToPaymentSuccess(navController, paidJob)
                }
            }
        }
        
        // Auto-verify pending Wallet Recharge
        val pendingRecharge = sessionManager.getPendingWalletRecharge()
        if (pendingRecharge != null) {
            // Same 30-minute window as the print payment above.
            val isRecent = System.currentTimeMillis() - pendingRecharge.timestamp < 30 * 60 * 1000L
            if (isRecent) {
                viewModel.verifyCashfreeRecharge(
                    pendingRecharge.orderId,
                    "",
                    pendingRecharge.payAmount,
                    pendingRecharge.bonusAmount
                ) {
                    // Navigates with the stored pay and bonus amounts, not with values returned by
                    // verification.
                    navigateToWalletSuccess(navController, pendingRecharge)
                }
            }
        }
    }
}

private fun navigateToPaymentSuccess(navController: NavHostController, paidJob: PrintJob) {
    navController.navigate(Screen.PaymentSuccess.createRoute(paidJob.printCode, paidJob.totalPrice)) {
        popUpTo(Screen.Home.route)
    }
}

private fun navigateToWalletSuccess(navController: NavHostController, pendingRecharge: SessionManager.PendingWalletRecharge) {
    // The total is payAmount plus bonusAmount, matching the deep-link recharge path.
    navController.navigate(Screen.PaymentSuccess.createRoute("none", pendingRecharge.payAmount + pendingRecharge.bonusAmount)) {
        popUpTo(Screen.Wallet.route)
    }
}
