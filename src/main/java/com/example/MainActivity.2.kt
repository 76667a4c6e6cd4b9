package com.example

import android.content.Intent
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import com.example.data.session.SessionManager
import com.example.data.session.SessionState
import com.example.ui.screens.security.AppLockSetupDialog
import com.example.ui.screens.security.PrintBeeLockScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.util.AppLockHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * Holds an intent still waiting to be handled; it starts as null, and each new value restarts
     * the deep-link effect below.
     */
    private val pendingDeepLinkIntent = MutableStateFlow<Intent?>(null)

    // Compose content set up by onCreate: collects the view model's state, runs the
    // launched and disposable effects, and lays out the scaffold with the app lock screen.
    @Composable
    private fun onCreateContent(
        viewModel: PrintBeeViewModel,
        sessionManager: SessionManager,
        appTheme: State<AppTheme>
    ) {
            val navController = rememberNavController()
            val snackbarHostState = remember { SnackbarHostState() }

            // Collectors for all state flows
            val sessionState by viewModel.sessionState.collectAsStateWithLifecycle()
            val isLoggedIn by viewModel.isLoggedIn.collectAsStateWithLifecycle()
            val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()

            val wallet by viewModel.wallet.collectAsStateWithLifecycle()
            val walletError by viewModel.walletError.collectAsStateWithLifecycle()
            val rechargeOffers by viewModel.rechargeOffers.collectAsStateWithLifecycle()

            val transactions by viewModel.transactions.collectAsStateWithLifecycle()
            val printJobs by viewModel.printJobs.collectAsStateWithLifecycle()
            val activePrintJob by viewModel.activePrintJob.collectAsStateWithLifecycle()
            val kioskConnectData by viewModel.kioskConnectData.collectAsStateWithLifecycle()
            val printJobError by viewModel.printJobError.collectAsStateWithLifecycle()
            val isPrintJobAuthError by viewModel.isPrintJobAuthError.collectAsStateWithLifecycle()
            val isPrintJobLoading by viewModel.isPrintJobLoading.collectAsStateWithLifecycle()

            val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
            val uploadProgress by viewModel.uploadProgress.collectAsStateWithLifecycle()
            val currentDocument by viewModel.currentDocument.collectAsStateWithLifecycle()
            val printMode by viewModel.printMode.collectAsStateWithLifecycle()
            val paperSize by viewModel.paperSize.collectAsStateWithLifecycle()
            val sides by viewModel.sides.collectAsStateWithLifecycle()
            val copies by viewModel.copies.collectAsStateWithLifecycle()
            val priceSummary by viewModel.priceSummary.collectAsStateWithLifecycle()

            val uiMessage by viewModel.uiMessage.collectAsStateWithLifecycle()
        val collegeBonusStep by viewModel.collegeBonusStep.collectAsStateWithLifecycle()
        val collegeEnrollmentInput by viewModel.collegeEnrollmentInput.collectAsStateWithLifecycle()
        val collegeEmailInput by viewModel.collegeEmailInput.collectAsStateWithLifecycle()
        val collegeOtpInput by viewModel.collegeOtpInput.collectAsStateWithLifecycle()
        
        // Registration input states
        val regStep by viewModel.registrationStep.collectAsStateWithLifecycle()
        val regName by viewModel.regName.collectAsStateWithLifecycle()
        val regMobile by viewModel.regMobile.collectAsStateWithLifecycle()
              val regEmail by viewModel.regEmail.collectAsStateWithLifecycle()
        val emailCooldownSec by viewModel.emailCooldownSec.collectAsStateWithLifecycle()
        val whatsappCooldownSec by viewModel.whatsappCooldownSec.collectAsStateWithLifecycle()

        // Side Effect Listeners
        LaunchedEffect(Unit) {
            // The Unit key runs this once each time the content enters composition.
            initViewModel(viewModel)
        }

        // Handle deep links
        val pendingIntent by pendingDeepLinkIntent.collectAsState()
        // Re-runs whenever the pending intent changes, including back to null.
        LaunchedEffect(pendingIntent) {
            handleDeepLinkIntent(sessionManager, viewModel, pendingIntent, navController)
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Does nothing if the lifecycle has already left RESUMED by the time this
                    // observer runs.
                    if (lifecycleOwner.lifecycle.currentState != Lifecycle.State.RESUMED) return@LifecycleEventObserver
                    // MainScope is not tied to this composition, so a refresh that has started
                    // keeps running after the observer is removed.
                    MainScope().launch {
                        val authStatus = sessionManager.getAuthStatus()
                        // The refreshes run only for an authenticated session; otherwise only the
                        // session state is re-read.
                        if (authStatus == AuthStatus.AUTHENTICATED) {
                            viewModel.ensureWalletData()
                            viewModel.refreshHistory()
                            viewModel.refreshPrintJobsSilently()
                            viewModel.refreshCurrentQueueStatus()
                        } else {
                            viewModel.refreshSessionState()
                        }
                    }
                }
            }
            // A newly added observer is brought up to the current state, so adding it while
            // resumed also delivers ON_RESUME at once.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Transient UI Messages Handler
        LaunchedEffect(uiMessage) {
            // Clearing the message after the toast stops the same message from being shown again.
            uiMessage?.let { msg ->
                Toast.makeText(this@MainActivity, msg.message, Toast.LENGTH_SHORT).show()
                viewModel.clearMessage()
            }
        }

        // ── App Lock setup ───────────────────────────────────────────────
        val isAppLockEnabled by sessionManager.isAppLockEnabled.collectAsStateWithLifecycle()
        // Plain remember resets on activity recreation, so a recreated activity starts unlocked
        // until the next ON_STOP.
        var isAppLocked by remember { mutableStateOf(false) }
        var isAuthenticating by remember { mutableStateOf(false) }

        // Refresh the per-user app lock flag when the signed-in user changes
        LaunchedEffect(currentUser) {
            // Re-runs on every currentUser change, including sign-out to null.
            sessionManager.refreshAppLockState(currentUser?.id)
        }

        // Lock again when the app goes to the background
        DisposableEffect(Unit) {
            // Configuration changes such as rotation also stop the activity; excluding them keeps
            // a rotation from locking the app.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP && !isChangingConfigurations &&
                    sessionManager.isAppLockEnabled.value
                ) {
                    isAppLocked = true
                }
            }
            // Observes the activity's own lifecycle, so only a real background move sets the lock.
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }

                // ── Per-user App Lock: enable / clear on login change ───────────
        LaunchedEffect(isAppLockEnabled, currentUser, isAppLocked) {
            // A missing user becomes an empty id, which always clears the lock below.
            val userId = currentUser?.id ?: ""
            // The lock is dropped when no user is signed in, the user has not finished setup, or
            // the device cannot authenticate. It is left alone while a prompt is showing.
            if (isAppLocked && !isAuthenticating &&
                (userId.isEmpty() || !sessionManager.isAppLockSetupDoneForUser(userId) ||
                    !AppLockHelper.canAuthenticate(this@MainActivity))
            ) {
                isAppLocked = false
            }
        }

        // ── Authenticate on lock.
        LaunchedEffect(isAppLocked) {
            // isAuthenticating keeps a second prompt from opening while one is already showing.
            if (isAppLocked && !isAuthenticating) {
                isAuthenticating = true
                val biometricManager = BiometricManager.from(this@MainActivity)
                val canAuth = biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )

                // An unknown status is treated as usable, so the prompt is still tried.
                if (canAuth == BiometricManager.BIOMETRIC_SUCCESS || canAuth == BiometricManager.BIOMETRIC_STATUS_UNKNOWN) {
                    authenticateAppLock(
                        activity = this@MainActivity,
                        onSuccess = { isAppLocked = false; isAuthenticating = false },
                        onError = { errMsg ->
                            isAuthenticating = false
                            if (isAppLocked) {
                                // On error the prompt is retried once after 1500 ms. That retry's
                                // error callback does nothing, so a second failure leaves the lock
                                // screen's Retry as the only way back.
                                MainScope().launch {
                                    kotlinx.coroutines.delay(1500)
                                    isAuthenticating = true
                                    authenticateAppLock(this@MainActivity, { isAppLocked = false; isAuthenticating = false }, {})
                                }
                            }
                        }
                    )
                } else {
                    // No biometric/PIN configured on this device — allow access
                    isAppLocked = false
                    isAuthenticating = false
                }
            }
        }

        val activeLockUserId = currentUser?.id
        // Keyed on user id and session state, so the dialog's visibility is re-evaluated when
        // either changes. It appears only for an authenticated user with no completed setup on a
        // device that can authenticate.
        var showAppLockSetupDialog by remember(activeLockUserId, sessionState) {
            mutableStateOf(
                !activeLockUserId.isNullOrBlank() &&
                sessionState is SessionState.AUTHENTICATED &&
                !sessionManager.isAppLockSetupDoneForUser(activeLockUserId) &&
                AppLockHelper.canAuthenticate(this@MainActivity)
            )
        }
        // Hidden while locked so the dialog never shows over the lock gate.
        if (showAppLockSetupDialog && !isAppLocked) {
            AppLockSetupDialog(
                onEnable = {
                    sessionManager.enableAppLockForUser(activeLockUserId)
                    showAppLockSetupDialog = false
                    // Do not lock right after enabling
                    isAppLocked = false
                    isAuthenticating = false
                },
                onSkip = {
                    sessionManager.clearAppLockSetup(activeLockUserId)
                    showAppLockSetupDialog = false
                }
            )
        }

        // The Box lets the lock screen below draw on top of the Scaffold instead of inside it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
                contentWindowInsets = WindowInsets(0, 0, 0, 0) // Edge-to-edge
            ) { paddingValues ->

            com.example.ui.navigation.AppNavigation(
                navController = navController,
                sessionState = sessionState,
                sessionManager = sessionManager,
                pendingDeepLinkIntent = pendingIntent,
                viewModel = viewModel,
                isLoading = isLoading,
                uiMessage = uiMessage,
                regStep = regStep,
                regName = regName,
                regMobile = regMobile,
                regEmail = regEmail,
                emailCooldownSec = emailCooldownSec,
                whatsappCooldownSec = whatsappCooldownSec,
                currentUser = currentUser,
                wallet = wallet,
                printJobs = printJobs,
                activePrintJob = activePrintJob,
                currentDocument = currentDocument,
                uploadProgress = uploadProgress,
                printMode = printMode,
                paperSize = paperSize,
                sides = sides,
                copies = copies,
                priceSummary = priceSummary,
                activity = this@MainActivity,
                isPrintJobLoading = isPrintJobLoading,
                printJobError = printJobError,
                isPrintJobAuthError = isPrintJobAuthError,
                transactions = transactions,
                walletError = walletError,
                rechargeOffers = rechargeOffers,
                collegeBonusStep = collegeBonusStep,
                collegeEnrollmentInput = collegeEnrollmentInput,
                collegeEmailInput = collegeEmailInput,
                collegeOtpInput = collegeOtpInput,
                appTheme = appTheme,
                paddingValues = paddingValues,
                isAppLockEnabled = isAppLockEnabled,
                isAppLockRequested = { isAppLocked = true },
                kioskConnectData = kioskConnectData,
                onFetchKioskStatus = { kioskId -> viewModel.fetchKioskStatus(kioskId) }
            )
            } // end Scaffold

            // ── App Lock Gate Overlay ───────────────────────────────────────
            // This overlay sits on top of EVERYTHING (including the Scaffold above)
            // so no content is ever visible while the app is locked.
            if (isAppLocked) {
                PrintBeeLockScreen(
                    onRetry = {
                        if (!isAuthenticating) {
                            isAuthenticating = true
                            authenticateAppLock(
                                activity = this@MainActivity,
                                onSuccess = { isAppLocked = false; isAuthenticating = false },
                                onError = {
                                    isAuthenticating = false
                                    // Auto-retry after short delay so the OS
                                    // biometric prompt is re-shown automatically
                                    if (isAppLocked) {
                                        // A shorter 800 ms retry than the automatic one.
                                        // isAppLocked is checked again after the delay because the
                                        // lock may have been lifted meanwhile.
                                        MainScope().launch {
                                            kotlinx.coroutines.delay(800)
                                            if (isAppLocked) {
                                                isAuthenticating = true
                                                authenticateAppLock(
                                                    this@MainActivity,
                                                    { isAppLocked = false; isAuthenticating = false },
                                                    {}
                                                )
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    }
                )
            }
        }
    }

}
