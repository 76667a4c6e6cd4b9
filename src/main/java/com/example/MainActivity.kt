/*
 * Runs the whole app from one activity. onCreate builds the cookie jar, session manager, API
 * client, repository and view model by hand, then sets Compose content. That content collects the
 * view model's state flows and passes them as State holders through MainNavHost and
 * registerNavRoutes to one destination per route. Each incoming intent goes into
 * pendingDeepLinkIntent, which feeds the OAuth, payment, wallet-recharge and kiosk link handlers,
 * while a resume observer verifies Cashfree payments again if the session manager saved them
 * within the last 30 minutes. lastInteractionTime is shared by the touch and key hooks, the idle
 * monitor, the process start observer and the biometric unlock, and a lock overlay covers the
 * scaffold while the lock state is true.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.data.model.CashfreeOrderResponse
import com.example.data.model.KioskConnectData
import com.example.data.model.KioskInfo
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintJob
import com.example.data.model.PrintMode
import com.example.data.model.RechargeOffer
import com.example.data.model.Sides
import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.data.session.SessionManager
import com.example.data.session.SessionManager.AuthStatus
import com.example.data.session.SessionState
import com.example.ui.navigation.Screen
import com.example.ui.screens.IntroVideoScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.WelcomeScreen
import com.example.ui.screens.auth.ForgotPasswordScreen
import com.example.ui.screens.auth.LoginScreen
import com.example.ui.screens.auth.OtpVerificationScreen
import com.example.ui.screens.auth.RegisterScreen
import com.example.ui.screens.home.HomeScreen
import com.example.ui.screens.info.TermsAndPrivacyScreen
import com.example.ui.screens.kiosk.ConfirmKioskPrintScreen
import com.example.ui.screens.kiosk.KioskConnectedScreen
import com.example.ui.screens.kiosk.KioskPrintStatusScreen
import com.example.ui.screens.kiosk.KioskQrScannerScreen
import com.example.ui.screens.kiosk.PrintWithCodeScreen
import com.example.ui.screens.notifications.NotificationsScreen
import com.example.ui.screens.payment.CashfreeCheckoutScreen
import com.example.ui.screens.payment.PaymentSuccessScreen
import com.example.ui.screens.print.MyPrintsScreen
import com.example.ui.screens.print.PrintCodeScreen
import com.example.ui.screens.print.PrintOptionsScreen
import com.example.ui.screens.print.ReviewOrderScreen
import com.example.ui.screens.profile.ProfileScreen
import com.example.ui.screens.security.AppLockSetupDialog
import com.example.ui.screens.security.PrintBeeLockScreen
import com.example.ui.screens.upload.UploadScreen
import com.example.ui.screens.wallet.CollegeBonusScreen
import com.example.ui.screens.wallet.RechargeWalletScreen
import com.example.ui.screens.wallet.TransactionHistoryScreen
import com.example.ui.screens.wallet.WalletScreen
import com.example.ui.theme.PrintBeeTheme
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage
import com.example.ui.viewmodel.UploadProgressState
import com.example.ui.viewmodel.UploadedDocument
import com.example.util.AppLockHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalLayoutApi::class,
    ExperimentalSharedTransitionApi::class
)
/**
 * Main activity: collects the screen state, verifies pending Cashfree payments on resume,
 * navigates after payments and guards the app with a biometric App Lock and its setup dialog.
 *
 * FragmentActivity rather than a plain ComponentActivity: the biometric prompt needs it, and the
 * review-order and checkout routes receive this activity typed as MainActivity, so they can use
 * FragmentActivity APIs on it. Changing the base class changes what those screens can call. Each
 * route content also receives the composable lambda's receiver and its back-stack entry. That
 * receiver is the animated content scope of the route, and navigation arguments are read from the
 * entry, so both must be passed on as they are.
 */
class MainActivity : FragmentActivity() {
    /**
     * elapsedRealtime is monotonic, so changes to the wall clock do not affect idle measurements,
     * and changing the device time cannot skip or force a re-lock. Written by every touch and key
     * and by a successful unlock; read by the idle monitor and the re-lock check on return.
     */
    var lastInteractionTime: Long = SystemClock.elapsedRealtime()

    /**
     * Stamps the time before dispatch, so a touch counts as activity even when a child view or
     * composable consumes it. The result of the normal dispatch is returned unchanged, so nothing
     * downstream sees a difference.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        lastInteractionTime = SystemClock.elapsedRealtime()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Does the same for key events delivered to this window, which do not pass through
     * dispatchTouchEvent. Without it, a user working only with keys would be locked by the idle
     * monitor after a minute.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        lastInteractionTime = SystemClock.elapsedRealtime()
        return super.dispatchKeyEvent(event)
    }

    /**
     * Holds an intent still waiting to be handled: the launch intent, then each one delivered to
     * onNewIntent. Each new value restarts the deep-link effect of the content.
     */
    private val pendingDeepLinkIntent = MutableStateFlow<Intent?>(null)

    /**
     * Called when the activity is already running and gets a new intent, for example when the
     * browser returns from a checkout page through a deep link.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the intent returned by getIntent, so later reads of intent see this one and not
        // the launch intent.
        setIntent(intent)
        // Publishing the intent restarts the LaunchedEffect keyed on the collected value in
        // onCreateContent and emits to the collector in onCreate. MutableStateFlow skips a value
        // equal to the current one. Intent does not override equals, so each newly delivered
        // Intent object counts as a change.
        pendingDeepLinkIntent.value = intent
    }

    /**
     * Order matters here: the launch intent must be in the flow before setContent, so the first
     * composition already sees it. The object graph must exist before any collector reads from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars. The scaffold below sets its
        // content insets to zero, so no padding for those bars is added at this level.
        enableEdgeToEdge()
        
        // Assign initial intent to flow
        pendingDeepLinkIntent.value = intent
        
        // The object graph is built by plain constructor calls on every onCreate. The view model
        // is not retained by a ViewModelProvider, so recreating the activity (for example on
        // rotation) creates a new view model and API client, and state held only in the old view
        // model is lost. Each object takes applicationContext rather than the activity.
        val cookieJar = com.example.data.session.PersistentCookieJar(applicationContext)
        val sessionManager = com.example.data.session.SessionManager(applicationContext)
        val apiClient = com.example.data.network.ApiClient(applicationContext, sessionManager, cookieJar)
        // The repository and the view model receive the same sessionManager instance as the API
        // client, so session and lock settings written anywhere are seen by all three.
        val repository = com.example.data.repository.PrintBeeRepository(apiClient, sessionManager)
        // Built last because it depends on both the repository and the session manager. The same
        // view model instance is then passed to every route and effect.
        val viewModel = com.example.ui.viewmodel.PrintBeeViewModel(repository, sessionManager)

        // Everything inside this lambda recomposes when the theme flow or demoMode changes.
        setContent {
            // Collected at the root and passed both to the theme and, unread, down to the profile
            // route. A theme change therefore recomposes from the top.
            val appTheme = viewModel.appTheme.collectAsStateWithLifecycle()
            PrintBeeTheme(appTheme.value) {
                // Handle Deep Link Callback as side effects
                if (sessionManager.isLoginMethodAppCallback()) {
                    // Keeps a text key of the last link handled, made from scheme, host, path and
                    // query, so the same link delivered again is not sent to the OAuth handler
                    // twice. The fragment is not part of the key.
                    var lastProcessedIntent by remember { mutableStateOf<String?>(null) }
                    
                    // Keyed on Unit, so one collector lives as long as this branch stays in the
                    // composition. isLoginMethodAppCallback is read only during composition. If
                    // the branch leaves the composition, the collector is cancelled.
                    LaunchedEffect(Unit) {
                        pendingDeepLinkIntent.collect { pending ->
                            val data = pending?.data
                            if (data != null) {
                                // Worked example: a link with scheme "mm", host "auth", path
                                // "/callback" and query "code=1" becomes
                                // "mm:auth:/callback:code=1". A null part appears as the text
                                // "null".
                                val intentId = "${data.scheme}:${data.host}:${data.path}:${data.query}"
                                // The key is recorded before the retries start, so a link that
                                // fails all attempts is not tried again when the same link comes
                                // back.
                                if (lastProcessedIntent != intentId) {
                                    lastProcessedIntent = intentId
                                    
                                    // Only scheme "mm" qualifies. The host must be one of the
                                    // three listed, or the whole link text must contain
                                    // "auth/callback". Any other link is recorded as processed and
                                    // then ignored here.
                                    val isDeepLink = data.scheme == "mm" && 
                                                    (data.host == "auth" || data.host == "payment" || data.host == "oauth-callback" || data.toString().contains("auth/callback"))
                                    
                                    if (isDeepLink) {
                                        // Up to three attempts, stopping at the first result that
                                        // holds a non-null success value. While this loop runs,
                                        // the collector cannot take the next intent. Because
                                        // StateFlow keeps only its latest value, intents that
                                        // arrive during the retries are seen only as the newest
                                        // one.
                                        for (attempt in 1..3) {
                                            val result = viewModel.handleOAuthCallback(data)
                                            // A null result, a failure and a success that holds
                                            // null are all treated the same and lead to another
                                            // attempt.
                                            if (result?.getOrNull() != null) {
                                                break;
                                            }
                                            // Suspends the collector without blocking the main
                                            // thread. The wait also follows the third failed
                                            // attempt, so a link that never succeeds ties up the
                                            // collector for at least three seconds.
                                            kotlinx.coroutines.delay(1000)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Read from the session manager once, when this composition is first created.
                // Afterwards it changes only through the auth event collector below.
                var demoMode by remember { mutableStateOf(sessionManager.isDemoMode()) }

                // collectLatest cancels handling of the previous event when a new one arrives.
                // Only DEMO_MODE_STARTED has an effect, and nothing in this file sets demoMode
                // back to false.
                LaunchedEffect(Unit) {
                    viewModel.authEvent.collectLatest { event ->
                        if (event == com.example.ui.viewmodel.PrintBeeViewModel.AuthEvent.DEMO_MODE_STARTED) {
                            // Changing demoMode changes the key below, which throws away the whole
                            // content composition, including the nav controller and every
                            // remembered lock state.
                            demoMode = true
                        }
                    }
                }

                // demoMode is the only state here that triggers recomposition. Keying on it
                // rebuilds the content and its NavHost, which starts again at the splash screen,
                // so the start is decided anew for the demo session.
                key(demoMode) {
                    // Everything remembered inside, including the nav controller and the lock
                    // flags, belongs to this key, so it starts over when demoMode changes.
                    onCreateContent(viewModel, sessionManager, appTheme)
                }
            }
        }
    }

    // Compose content set up by onCreate: collects the view model's state, runs the
    // launched and disposable effects, and lays out the scaffold with the app lock screen.
    @Composable
    private fun onCreateContent(
        viewModel: PrintBeeViewModel,
        sessionManager: SessionManager,
        appTheme: State<SessionManager.AppTheme>
    ) {
        // Remembered inside the key block, so a demoMode change creates a new controller with an
        // empty back stack that starts again at Splash.
        val navController = rememberNavController()
        // Kept for the scaffold's snackbar host.
        val snackbarHostState = remember { SnackbarHostState() }

        // Collectors for all state flows. They are kept as State holders, which MainNavHost hands
        // on to the routes unread.
        val sessionState = viewModel.sessionState.collectAsStateWithLifecycle()
        // collectAsStateWithLifecycle collects only while the activity is at least STARTED. In the
        // background each holder keeps its last value and catches up when the activity is shown
        // again.
        val currentUser = viewModel.currentUser.collectAsStateWithLifecycle()

        val wallet = viewModel.wallet.collectAsStateWithLifecycle()
        val walletError = viewModel.walletError.collectAsStateWithLifecycle()
        val rechargeOffers = viewModel.rechargeOffers.collectAsStateWithLifecycle()

        val transactions = viewModel.transactions.collectAsStateWithLifecycle()
        val printJobs = viewModel.printJobs.collectAsStateWithLifecycle()
        val activePrintJob = viewModel.activePrintJob.collectAsStateWithLifecycle()
        val kioskConnectData = viewModel.kioskConnectData.collectAsStateWithLifecycle()
        val printJobError = viewModel.printJobError.collectAsStateWithLifecycle()
        val isPrintJobAuthError = viewModel.isPrintJobAuthError.collectAsStateWithLifecycle()
        val isPrintJobLoading = viewModel.isPrintJobLoading.collectAsStateWithLifecycle()

        val isLoading = viewModel.isLoading.collectAsStateWithLifecycle()
        val uploadProgress = viewModel.uploadProgress.collectAsStateWithLifecycle()
        val currentDocument = viewModel.currentDocument.collectAsStateWithLifecycle()
        val printMode = viewModel.printMode.collectAsStateWithLifecycle()
        val paperSize = viewModel.paperSize.collectAsStateWithLifecycle()
        val sides = viewModel.sides.collectAsStateWithLifecycle()
        val copies = viewModel.copies.collectAsStateWithLifecycle()
        val priceSummary = viewModel.priceSummary.collectAsStateWithLifecycle()

        val uiMessage = viewModel.uiMessage.collectAsStateWithLifecycle()
        val collegeBonusStep = viewModel.collegeBonusStep.collectAsStateWithLifecycle()
        val collegeEnrollmentInput = viewModel.collegeEnrollmentInput.collectAsStateWithLifecycle()
        val collegeEmailInput = viewModel.collegeEmailInput.collectAsStateWithLifecycle()
        val collegeOtpInput = viewModel.collegeOtpInput.collectAsStateWithLifecycle()

        // Registration input states
        val regStep = viewModel.registrationStep.collectAsStateWithLifecycle()
        val regName = viewModel.regName.collectAsStateWithLifecycle()
        val regMobile = viewModel.regMobile.collectAsStateWithLifecycle()
        val regEmail = viewModel.regEmail.collectAsStateWithLifecycle()
        val emailCooldownSec = viewModel.emailCooldownSec.collectAsStateWithLifecycle()
        val whatsappCooldownSec = viewModel.whatsappCooldownSec.collectAsStateWithLifecycle()

        // Side Effect Listeners
        LaunchedEffect(Unit) {
            // Runs once per composition of this content, so it runs again when demoMode rebuilds
            // the content. The splash route waits on the session state this check produces.
            checkSessionOnStartup(viewModel)
        }

        // Handle deep links and payment callbacks
        val pendingIntent = pendingDeepLinkIntent.collectAsState()
        // The effect restarts each time the pending intent changes, including when
        // handleCashfreeCallback sets it back to null. For null, handleDeepLinkIntent returns at
        // once. With the app-callback login method on, the collector in onCreate receives the same
        // intents as well.
        LaunchedEffect(pendingIntent.value) {
            handleDeepLinkIntent(sessionManager, viewModel, pendingIntent.value, navController)
        }

        // This is read outside the NavHost, so it is the activity's lifecycle owner, not a
        // back-stack entry's.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the owner, so the observer is removed and added again only if the owner
        // changes.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Drops the event if the owner is no longer RESUMED by the time the observer
                    // runs.
                    if (lifecycleOwner.lifecycle.currentState != Lifecycle.State.RESUMED) return@LifecycleEventObserver
                    // MainScope runs on the main dispatcher and is not tied to this composition,
                    // so a refresh already started keeps running after the effect is disposed.
                    // Each resume starts a new scope.
                    MainScope().launch {
                        // The auth status is read at each resume, not captured, so a session that
                        // ended while away is noticed.
                        val authStatus = sessionManager.getAuthStatus()
                        // For a signed-in user, four refreshes are requested in this order. The
                        // view model methods start them, and their completion order is not set
                        // here.
                        if (authStatus == AuthStatus.AUTHENTICATED) {
                            viewModel.ensureWalletData()
                            viewModel.refreshHistory()
                            viewModel.refreshPrintJobsSilently()
                            viewModel.refreshCurrentQueueStatus()
                        } else {
                            // A user who is not signed in only gets the session state refreshed,
                            // so screens bound to sessionState see the current status.
                            viewModel.refreshSessionState()
                        }
                    }
                }
            }
            // A lifecycle brings a newly added observer up to its current state. If the activity
            // is already resumed, ON_RESUME is delivered right away, so this refresh also runs on
            // the first composition.
            lifecycleOwner.lifecycle.addObserver(observer)
            // Returned as the DisposableEffect result, so leaving the composition removes the
            // observer.
            LifecycleObserverDisposable(lifecycleOwner, observer)
        }

        // Handle Cashfree activity resumption: pending payments are verified again on resume.
        // Keyed on the owner, so the observer is re-registered if the lifecycle owner changes.
        DisposableEffect(lifecycleOwner) {
            // The same catch-up on addObserver applies here, so pending payments are also checked
            // once when this content first appears, not only after returning from the browser.
            registerSessionResumeObserver(
                lifecycleOwner = lifecycleOwner,
                sessionManager = sessionManager,
                viewModel = viewModel,
                navController = navController
            )
        }

        // Transient UI Messages Handler
        HandleUiMessages(viewModel, uiMessage)

        // ── App Lock setup ───────────────────────────────────────────────
        val isAppLockEnabled = sessionManager.isAppLockEnabled.collectAsStateWithLifecycle()
        // Plain remember resets on activity recreation, so a recreated activity starts unlocked
        // until the app next comes back after a minute away or stays idle for a minute.
        val isAppLockedState = remember { mutableStateOf(false) }
        // True while a biometric prompt is open. Every prompt path checks it, so two prompts
        // cannot stack.
        val isAuthenticatingState = remember { mutableStateOf(false) }
        // Delegated views of the same MutableState objects that are passed unchanged to the
        // effects, the routes and triggerBiometricUnlock. Writes through either view are the same
        // write.
        var isAppLocked by isAppLockedState
        val isAuthenticating by isAuthenticatingState

        // Refresh the per-user app lock flag when the signed-in user changes
        LaunchedEffect(currentUser.value) {
            checkAppLockForUser(sessionManager, currentUser)
        }

        // Re-lock the app when it returns from the background
        DisposableEffect(Unit) {
            // Reads the user from sessionManager at event time. This effect is keyed on Unit and
            // registered once, so a captured user would stay stale.
            val lifecycleObserver = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME) {
                    // A user with no id, or with a blank id, never gets locked here.
                    val uid = sessionManager.currentUser.value?.id
                    // App Lock is checked per user, so switching accounts changes whether
                    // returning to the app locks it.
                    if (!uid.isNullOrBlank() && sessionManager.isAppLockEnabledForUser(uid)) {
                        // Uses elapsedRealtime, the same clock as lastInteractionTime, so the
                        // difference below is a true duration.
                        val currentTime = SystemClock.elapsedRealtime()
                        // Re-lock if user was away for at least 60 seconds
                        if (currentTime - lastInteractionTime >= 60000) {
                            // Worked example: last touch at 100,000 ms of elapsed time and return
                            // at 165,000 gives 65,000, so the app locks. A return at 150,000 gives
                            // 50,000, so it stays open. Setting the flag starts the biometric
                            // effect and shows the overlay.
                            isAppLocked = true
                        }
                    }
                }
            }
            // The process owner reports the app as a whole. Moving between this app's own
            // activities does not send ON_START, but coming back from another app, such as the
            // browser after checkout, does.
            val processOwner = ProcessLifecycleOwner.get()
            // Adding the observer while the process is already started delivers ON_START and
            // ON_RESUME at once. At first composition the check therefore runs against the time
            // the activity was created.
            processOwner.lifecycle.addObserver(lifecycleObserver)
            // Disposal removes the observer from the process lifecycle. Without this, each
            // recomposition of the key block would leave an observer behind that writes into a
            // discarded state.
            ProcessLifecycleObserverDisposable(processOwner, lifecycleObserver)
        }

        // Lock after a minute without interaction; restarted when the user or the setting changes.
        LaunchedEffect(currentUser.value, isAppLockEnabled.value) {
            // Gets the effect's own coroutine scope, so the loop ends when either key changes or
            // the content leaves the composition. A new loop then starts with the new user and
            // setting.
            monitorAppLock(this, sessionManager, currentUser, isAppLockedState, isAuthenticatingState)
        }

                // ── Per-user App Lock: enable / clear on login change ───────────
        LaunchedEffect(isAppLockEnabled.value, currentUser.value, isAppLocked) {
            // An absent user becomes an empty id, which the check below treats as a lock that can
            // never be met.
            val userId = currentUser.value?.id ?: ""
            // Clears a lock that no prompt could lift: no user, setup never done, or a device that
            // cannot authenticate. Otherwise the overlay would stay with no way past it. A lock is
            // never cleared while a prompt is open. isAuthenticating is not a key, so its value is
            // read only when one of the keys changes.
            if (isAppLocked && !isAuthenticating &&
                (userId.isEmpty() || !sessionManager.isAppLockSetupDoneForUser(userId) ||
                    !AppLockHelper.canAuthenticate(this@MainActivity))
            ) {
                // Writes through the delegate to isAppLockedState. That restarts the biometric
                // effect below, which does nothing once the app is unlocked.
                isAppLocked = false
            }
        }

        // ── Authenticate on lock.
        LaunchedEffect(isAppLocked) {
            // Runs on every change of the lock flag, but asks for a prompt only when the flag is
            // true and no prompt is open.
            biometricUnlockEffect(this@MainActivity, isAppLockedState, isAuthenticatingState)
        }

        // Read on every recomposition so the dialog flag below can be keyed on it.
        val activeLockUserId = currentUser.value?.id
        // Recomputed only when the user id or the session state changes. A new sign-in can
        // therefore offer the dialog again, and closing it sets it false until one of the keys
        // changes. Example: a newly signed-in user whose setup is not done, on a device that can
        // authenticate, starts with the dialog shown.
        var showAppLockSetupDialog by remember(activeLockUserId, sessionState.value) {
            mutableStateOf(
                !activeLockUserId.isNullOrBlank() &&
                sessionState.value is SessionState.AUTHENTICATED &&
                !sessionManager.isAppLockSetupDoneForUser(activeLockUserId) &&
                AppLockHelper.canAuthenticate(this@MainActivity)
            )
        }
        // Hidden while locked so the dialog never shows over the lock gate. Confirming marks setup
        // done only after a successful biometric check. An error leaves the dialog open, while
        // dismissing marks it done so it is not offered again.
        if (showAppLockSetupDialog && !isAppLocked) {
            // activeLockUserId is non-blank whenever the dialog is shown, because the flag is
            // keyed on that id and starts false for a blank one. Both callbacks therefore write
            // the settings of the user the dialog was offered to.
            AppLockSetupDialog(
                onEnableClick = {
                    triggerBiometricUnlock(
                        isAuthenticatingState,
                        isAppLockedState,
                        onSuccess = {
                            sessionManager.setAppLockEnabledForUser(activeLockUserId, true)
                            sessionManager.setAppLockSetupDoneForUser(activeLockUserId, true)
                            showAppLockSetupDialog = false
                            Toast.makeText(this@MainActivity, "App Lock enabled successfully!", Toast.LENGTH_SHORT).show()
                        },
                        onError = {
                            Toast.makeText(this@MainActivity, "Authentication required to enable App Lock.", Toast.LENGTH_SHORT).show()
                        }
                    )
                },
                onNotNowClick = {
                    sessionManager.setAppLockSetupDoneForUser(activeLockUserId, true)
                    showAppLockSetupDialog = false
                }
            )
        }

        // Children of a Box are drawn in order, so the lock screen placed after the scaffold is
        // drawn above it and receives touches first.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The scaffold has no top or bottom bar and its content insets are zero, so the
            // paddingValues passed to MainNavHost come out as zero. The content reaches under the
            // system bars.
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                snackbarHost = { MainSnackbarHost(snackbarHostState) },
                contentWindowInsets = WindowInsets(0, 0, 0, 0) // Edge-to-edge
            ) { paddingValues ->

            MainNavHost(
                navController = navController,
                sessionState = sessionState,
                sessionManager = sessionManager,
                deepLinkIntent = pendingIntent,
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
                activeJob = activePrintJob,
                currentDoc = currentDocument,
                uploadProgress = uploadProgress,
                printMode = printMode,
                paperSize = paperSize,
                sides = sides,
                copies = copies,
                priceSummary = priceSummary,
                isPrintJobLoading = isPrintJobLoading,
                printJobError = printJobError,
                isPrintJobAuthError = isPrintJobAuthError,
                transactions = transactions,
                walletError = walletError,
                rechargeOffers = rechargeOffers,
                collegeStep = collegeBonusStep,
                collegeEnrollment = collegeEnrollmentInput,
                collegeEmail = collegeEmailInput,
                collegeOtp = collegeOtpInput,
                appTheme = appTheme,
                isAppLockEnabled = isAppLockEnabled,
                kioskConnectData = kioskConnectData,
                isAuthenticating = isAuthenticatingState,
                isAppLocked = isAppLockedState,
                paddingValues = paddingValues
            )
            } // end Scaffold

            // ── App Lock Gate Overlay ───────────────────────────────────────
            // This overlay sits on top of EVERYTHING (including the Scaffold above)
            // so no content is ever visible while the app is locked.
            if (isAppLocked) {
                // The overlay only offers a retry. The first prompt comes from the biometric
                // effect. A retry while a prompt is already open is ignored by
                // triggerBiometricUnlock.
                PrintBeeLockScreen(
                    onRetry = { retryBiometricUnlock(isAuthenticatingState, isAppLockedState) }
                )
            }
        }
    }

    // Shows each transient message once as a toast; the handler clears it afterwards.
    @Composable
    private fun HandleUiMessages(viewModel: PrintBeeViewModel, uiMessage: State<UiMessage?>) {
        // Keyed on the message value, so each new message is shown once. Clearing it sets the
        // value to null, which runs the effect again, and showUiMessage does nothing for null.
        LaunchedEffect(uiMessage.value) {
            showUiMessage(viewModel, uiMessage)
        }
    }

    /**
     * The one unlock: opens the biometric prompt for the lock screen, the setup dialog and the
     * profile toggle. Success unlocks and restarts the idle clock before [onSuccess] runs.
     */
    internal fun triggerBiometricUnlock(
        isAuthenticatingState: MutableState<Boolean>,
        isAppLockedState: MutableState<Boolean>,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // A second call while a prompt is open returns without doing anything, and the callbacks
        // passed with it never run. Callers such as the profile toggle then get neither a success
        // nor an error toast.
        if (isAuthenticatingState.value) return
        // Set before the prompt opens, so the idle monitor and the biometric effect, which both
        // check this flag, leave the app alone while it is shown.
        isAuthenticatingState.value = true
        // Needs this activity as a FragmentActivity. Both callbacks clear the authenticating flag
        // first so a later prompt can open. On error the lock state stays as it was, so a locked
        // app stays behind the overlay until a retry. On success the idle clock restarts before
        // onSuccess runs; without that, a lock caused by idle time would come back on the next
        // monitor tick, because the old timestamp is still a minute or more in the past.
        AppLockHelper.showBiometricPrompt(
            activity = this,
            title = "PrintBee Security",
            subtitle = "Unlock securely to continue",
            onSuccess = {
                isAuthenticatingState.value = false
                isAppLockedState.value = false
                lastInteractionTime = SystemClock.elapsedRealtime()
                onSuccess()
            },
            onError = { err ->
                isAuthenticatingState.value = false
                onError(err)
            }
        )
    }

    /**
     * Handles a link into the app: Cashfree's own return, a wallet-recharge return, a print
     * payment return, or a kiosk QR link. A null intent or one without data is ignored.
     */
    private fun handleDeepLinkIntent(
        sessionManager: SessionManager,
        viewModel: PrintBeeViewModel,
        intent: Intent?,
        navController: NavHostController
    ) {
        // A null intent and an intent without a data URI both end here, including the null written
        // back after a Cashfree callback.
        val data = intent?.data ?: return
        // Cashfree's return carries its own token and is verified by handleCashfreeCallback. It
        // goes first, since the payment-return test below matches any "printbee" link.
        if (data.scheme == "printbee" && data.host == "cashfree-callback") {
            // This return keeps the Cashfree link from also matching the payment-return test
            // below.
            handleCashfreeCallback(intent, viewModel, navController)
            return
        }
    
        // Missing parts become empty strings, so the contains and blank checks below do not need
        // null handling.
        val path = data.path ?: ""
        val host = data.host ?: ""
        val orderId = data.getQueryParameter("order_id") ?: ""
        // A blank "job" parameter falls back to "job_token"
        val jobToken = (data.getQueryParameter("job") ?: "").ifBlank { data.getQueryParameter("job_token") ?: "" }
    
        // Check if this is a wallet recharge return
        val isRechargeReturn = path.contains("wallet-recharge-return") || host == "wallet-recharge-return"
        // A link counts as a recharge return if its path contains the marker or its host equals
        // it.
        if (isRechargeReturn) {
            // The amounts come from the recharge saved before the browser opened. With none saved,
            // both are 0.0.
            val pending = sessionManager.getPendingWalletRecharge()
            val payAmount = pending?.payAmount ?: 0.0
            val bonusAmount = pending?.bonusAmount ?: 0.0
        
            // Without an order id nothing is verified, but the link still ends here and does not
            // fall through to the payment or kiosk checks.
            if (orderId.isNotBlank()) {
                // The deposit token is empty because this kind of link carries none. Worked
                // example: a saved pay amount of 100.0 and bonus of 10.0 show 110.0 on the success
                // screen. Navigation then pops down to Wallet but keeps it.
                viewModel.verifyCashfreeRecharge(orderId, "", payAmount, bonusAmount, onSuccess = {
                    val credited = payAmount + bonusAmount
                    navController.navigate(Screen.PaymentSuccess.createRoute("none", credited)) {
                        popUpTo(Screen.Wallet.route)
                    }
                })
            }
            // Returns even when the order id was blank.
            return
        }
    
        // Check if this is a print job payment return
        val isPaymentReturn = path.contains("payment-return") || host == "payment-return" || data.scheme == "printbee"
        // Any link with the "printbee" scheme matches, so no such link ever reaches the kiosk
        // check below.
        if (isPaymentReturn) {
            // Either identifier is enough. The one that is missing is passed as an empty string.
            if (orderId.isNotBlank() || jobToken.isNotBlank()) {
                // On success the shared helper keeps Home on the back stack and removes everything
                // above it before showing the success screen.
                viewModel.autoVerifyCashfreePayment(orderId, jobToken, onSuccess = { paidJob ->
                    navigateToPaymentSuccess(navController, paidJob)
                })
            }
            return
        }
    
        // Check if this is a Kiosk Connect QR link
        val isKioskConnect = path.contains("connect") || data.getQueryParameter("token") != null
        // Any link that has a token parameter counts, even if its path does not mention connect.
        if (isKioskConnect) {
            // The token is trimmed before checking, so whitespace around it in the link does not
            // make it fail.
            val token = data.getQueryParameter("token")?.trim() ?: ""
            // The short parameter "r" wins when both it and reservation_token are present.
            val reservationToken = (data.getQueryParameter("r") 
                ?: data.getQueryParameter("reservation_token"))?.trim() ?: ""
            
            // Validate 64-char hex
            val tokenRegex = Regex("^[a-f0-9]{64}$")
            // Lowercased before matching, so uppercase hex passes too. Example: 64 uppercase hex
            // characters pass. A 63-character token, or one with a character outside 0-9 and a-f,
            // fails and the link is ignored without notice.
            val cleanToken = token.lowercase()
            val cleanRToken = reservationToken.lowercase()
        
            // Only the main token must be valid to connect. A bad reservation token does not stop
            // the connection.
            if (tokenRegex.matches(cleanToken)) {
                // The reservation token is dropped (null) unless it is valid hex of its own and
                // different from the main token.
                val rToken = if (tokenRegex.matches(cleanRToken) && cleanRToken != cleanToken) cleanRToken else null
                // The tokens the server returns are preferred when building the route. The checked
                // link token and an empty reservation token are the fallbacks.
                viewModel.connectKiosk(cleanToken, rToken) { session ->
                    navController.navigate(
                        Screen.KioskConnected.createRoute(
                            session.qrToken ?: cleanToken,
                            session.reservationToken ?: ""
                        )
                    ) {
                        // Keeps Home and clears everything above it, so back from the connected
                        // screen lands on Home.
                        popToHome()
                    }
                }
            }
        }
    }

    private fun handleCashfreeCallback(
        deepLinkIntent: android.content.Intent?,
        viewModel: PrintBeeViewModel,
        navController: NavHostController
    ) {
        // Returns quietly for a null intent or one without data. The pending intent is then left
        // as it is.
        val dataUri = deepLinkIntent?.data ?: return
        if (dataUri.scheme == "printbee" && dataUri.host == "cashfree-callback") {
            // Every parameter is read as nullable. The branch below is chosen by which of them are
            // present.
            val orderId = dataUri.getQueryParameter("order_id")
            val tokenStr = dataUri.getQueryParameter("token")
            val walletOrderId = dataUri.getQueryParameter("wallet_order_id")
            val amountStr = dataUri.getQueryParameter("amount")
            // The bonus must be a whole number. Example: "10" becomes 10.0, while "10.5" or a
            // missing value becomes 0.0.
            val bonusAmount = dataUri.getQueryParameter("bonus")?.toIntOrNull()?.toDouble() ?: 0.0
            
            // When both a wallet order id and an order id come with a token, the wallet recharge
            // wins.
            if (walletOrderId != null && tokenStr != null) {
                viewModel.verifyCashfreeRecharge(
                    walletOrderId = walletOrderId,
                    depositToken = tokenStr,
                    amountFallback = amountStr?.toDoubleOrNull() ?: 0.0,
                    bonusFallback = bonusAmount,
                    onSuccess = {
                        navController.navigate(Screen.PaymentSuccess.createRoute("none", (amountStr?.toDoubleOrNull() ?: 0.0) + bonusAmount)) {
                            popUpTo(Screen.Wallet.route)
                        }
                    }
                )
            } else if (orderId != null && tokenStr != null) {
                // Print payment branch. The success route uses the code and price of the job the
                // view model returns, not values from the link.
                viewModel.autoVerifyCashfreePayment(orderId, tokenStr) { paidJob ->
                    navController.navigate(Screen.PaymentSuccess.createRoute(paidJob.printCode, paidJob.totalPrice)) {
                        popUpTo(Screen.Home.route)
                    }
                }
            }
            // Clearing the deep link stops the same callback from being verified twice. Only
            // links with the matching scheme and host are cleared.
            pendingDeepLinkIntent.value = null
        }
    }

    // Snackbar host shown by the scaffold.
    @Composable
    private fun MainSnackbarHost(snackbarHostState: SnackbarHostState) {
        SnackbarHost(snackbarHostState)
    }

    // Scaffold content: the navigation host, starting at the splash screen and
    // filling the space left inside the scaffold's padding.
    @Composable
    private fun MainNavHost(
        navController: NavHostController,
        sessionState: State<SessionState>,
        sessionManager: SessionManager,
        deepLinkIntent: State<Intent?>,
        viewModel: PrintBeeViewModel,
        isLoading: State<Boolean>,
        uiMessage: State<UiMessage?>,
        regStep: State<Int>,
        regName: State<String>,
        regMobile: State<String>,
        regEmail: State<String>,
        emailCooldownSec: State<Int>,
        whatsappCooldownSec: State<Int>,
        currentUser: State<User?>,
        wallet: State<Wallet?>,
        printJobs: State<List<PrintJob>>,
        activeJob: State<PrintJob?>,
        currentDoc: State<UploadedDocument?>,
        uploadProgress: State<UploadProgressState>,
        printMode: State<PrintMode>,
        paperSize: State<PaperSize>,
        sides: State<Sides>,
        copies: State<Int>,
        priceSummary: State<PriceCalculationResponse?>,
        isPrintJobLoading: State<Boolean>,
        printJobError: State<String?>,
        isPrintJobAuthError: State<Boolean>,
        transactions: State<List<WalletTransaction>>,
        walletError: State<String?>,
        rechargeOffers: State<List<RechargeOffer>>,
        collegeStep: State<Int>,
        collegeEnrollment: State<String>,
        collegeEmail: State<String>,
        collegeOtp: State<String>,
        appTheme: State<SessionManager.AppTheme>,
        isAppLockEnabled: State<Boolean>,
        kioskConnectData: State<KioskConnectData?>,
        isAuthenticating: MutableState<Boolean>,
        isAppLocked: MutableState<Boolean>,
        paddingValues: PaddingValues
    ) {
        // Recreated together with navController under the demoMode key. The graph lambda runs when
        // the NavHost builds its graph and adds every route through registerNavRoutes.
        NavHost(
            navController = navController,
            startDestination = Screen.Splash.route,
            modifier = Modifier.fillMaxSize().padding(paddingValues)
        ) {
            // Arguments are named: several neighbours share a type, such as regName, regMobile and
            // regEmail (all State<String>), so a positional swap would still compile but silently
            // route the wrong value.
            registerNavRoutes(
                navGraphBuilder = this,
                activity = this@MainActivity,
                navController = navController,
                viewModel = viewModel,
                sessionManager = sessionManager,
                isLoading = isLoading,
                uiMessage = uiMessage,
                currentUser = currentUser,
                wallet = wallet,
                transactions = transactions,
                printJobs = printJobs,
                currentDoc = currentDoc,
                printMode = printMode,
                paperSize = paperSize,
                sides = sides,
                copies = copies,
                priceSummary = priceSummary,
                uploadProgress = uploadProgress,
                activeJob = activeJob,
                rechargeOffers = rechargeOffers,
                isAuthenticating = isAuthenticating,
                isAppLocked = isAppLocked,
                walletError = walletError,
                printJobError = printJobError,
                isPrintJobLoading = isPrintJobLoading,
                isPrintJobAuthError = isPrintJobAuthError,
                regStep = regStep,
                regName = regName,
                regMobile = regMobile,
                regEmail = regEmail,
                emailCooldownSec = emailCooldownSec,
                whatsappCooldownSec = whatsappCooldownSec,
                collegeStep = collegeStep,
                collegeEnrollment = collegeEnrollment,
                collegeEmail = collegeEmail,
                collegeOtp = collegeOtp,
                sessionState = sessionState,
                deepLinkIntent = deepLinkIntent,
                appTheme = appTheme,
                isAppLockEnabled = isAppLockEnabled,
                kioskConnectData = kioskConnectData
            )
        }
    }

    
    // Registers the navigation routes, from Splash to KioskPrintStatus, with their arguments and screen content.
    @OptIn(ExperimentalSharedTransitionApi::class)
    private fun registerNavRoutes(
        navGraphBuilder: NavGraphBuilder,
        activity: MainActivity,
        navController: NavHostController,
        viewModel: PrintBeeViewModel,
        sessionManager: SessionManager,
        isLoading: State<Boolean>,
        uiMessage: State<UiMessage?>,
        currentUser: State<User?>,
        wallet: State<Wallet?>,
        transactions: State<List<WalletTransaction>>,
        printJobs: State<List<PrintJob>>,
        currentDoc: State<UploadedDocument?>,
        printMode: State<PrintMode>,
        paperSize: State<PaperSize>,
        sides: State<Sides>,
        copies: State<Int>,
        priceSummary: State<PriceCalculationResponse?>,
        uploadProgress: State<UploadProgressState>,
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
        deepLinkIntent: State<Intent?>,
        appTheme: State<SessionManager.AppTheme>,
        isAppLockEnabled: State<Boolean>,
        kioskConnectData: State<KioskConnectData?>
    ) {
        // 1. Splash Screen
        navGraphBuilder.composable(Screen.Splash.route, content = splashRoute(sessionManager, viewModel, navController, sessionState, deepLinkIntent))

        // 2. Intro Screen
        navGraphBuilder.composable(Screen.Intro.route, content = introRoute(sessionManager, viewModel, navController))

        // 3. Welcome Screen
        navGraphBuilder.composable(Screen.Welcome.route, content = welcomeRoute(navController))

        // 4. Login Screen
        navGraphBuilder.composable(Screen.Login.route, content = loginRoute(viewModel, navController, isLoading, uiMessage))

        // 5. Forgot Password Screen
        navGraphBuilder.composable(Screen.ForgotPassword.route) {
            // Called inside the composable lambda, whose receiver is the route's
            // AnimatedContentScope. That receiver is what this extension function runs on.
            ForgotPasswordDestination(viewModel, navController, isLoading, uiMessage)
        }

        // 6. Register Screen
        navGraphBuilder.composable(Screen.Register.route) {
            // Arguments are positional. regName, regMobile and regEmail are all State<String>, so
            // the order must follow RegisterDestination's parameter list exactly.
            RegisterDestination(
                viewModel,
                navController,
                regStep,
                regName,
                regMobile,
                regEmail,
                isLoading,
                uiMessage,
                emailCooldownSec,
                whatsappCooldownSec
            )
        }

        // 7. Verify OTP Screen (Email)
        navGraphBuilder.composable(
            route = Screen.VerifyOtp.route,
            arguments = listOf(
                navArgument("email") {
                    // String type, like every argument in this graph except "amount" on the
                    // checkout and success routes, which is a Float because those screens read it
                    // with getFloat. Changing a type here also means changing the matching route
                    // pattern in Screen and every navigate call that builds it.
                    type = NavType.StringType
                    // With a default, the argument is optional, so a route without an email still
                    // opens and gives the OTP screen an empty string.
                    defaultValue = ""
                }
            )
        ) { backStackEntry ->
            OtpVerificationContent(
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
            HomeContent(navController, viewModel, currentUser, wallet, printJobs, activeJob, this, backStackEntry)
        }

        // 9. Upload Screen
        navGraphBuilder.composable(Screen.Upload.route) { backStackEntry ->
            uploadRouteContent(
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
            printOptionsRouteContent(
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
            PrintReviewRoute(
                viewModel,
                activity,
                navController,
                currentDoc,
                printMode,
                paperSize,
                sides,
                copies,
                priceSummary,
                wallet,
                isLoading,
                backStackEntry
            )
        }

        // 12. Cashfree Checkout
        navGraphBuilder.composable(
            route = Screen.CashfreeCheckout.route,
            arguments = listOf(
                navArgument("purpose") { purposeArgument(); defaultValue = "ORDER" },
                navArgument("amount") { amountArgument(); defaultValue = 0f },
                navArgument("referenceId") { referenceIdArgument(); defaultValue = "" }
            )
        ) { backStackEntry ->
            CashfreeCheckoutRoute(
                viewModel,
                activity,
                navController,
                isLoading,
                backStackEntry
            )
        }

        // 13. Payment Success
        navGraphBuilder.composable(
            route = Screen.PaymentSuccess.route,
            arguments = listOf(
                navArgument("code") { stringArgument(); defaultValue = "" },
                navArgument("amount") { floatArgument(); defaultValue = 0f }
            )
        ) { backStackEntry ->
            paymentSuccessDestination(
                navController,
                backStackEntry
            )
        }

        // 14. Print Code Screen
        navGraphBuilder.composable(Screen.PrintCode.route) { backStackEntry ->
            printCodeDestination(
                viewModel,
                navController,
                activeJob,
                printJobs,
                isPrintJobLoading,
                printJobError,
                isPrintJobAuthError
            )
        }

        // 15. My Prints
        navGraphBuilder.composable(Screen.MyPrints.route) { backStackEntry ->
            printsRoute(
                viewModel,
                navController,
                printJobs,
                backStackEntry
            )
        }

        // 16. Wallet
        navGraphBuilder.composable(Screen.Wallet.route) { backStackEntry ->
            walletRoute(
                viewModel,
                navController,
                wallet,
                currentUser,
                transactions,
                walletError,
                backStackEntry
            )
        }

        // 17. Recharge Wallet
        navGraphBuilder.composable(Screen.RechargeWallet.route) { backStackEntry ->
            rechargeRoute(
                viewModel,
                navController,
                rechargeOffers,
                isLoading,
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
            profileRouteContent(
                viewModel,
                navController,
                isAppLockEnabled,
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
            termsRouteContent(navController, this, backStackEntry)
        }

        // 22. Privacy Policy
        navGraphBuilder.composable(Screen.PrivacyPolicy.route) {
            // Privacy and Terms share one screen. The Terms route passes initialTab 0 and this
            // route passes 1.
            TermsAndPrivacyContent(navController)
        }

        // 23. Kiosk QR Scanner
        navGraphBuilder.composable(Screen.KioskQrScanner.route) {
            // Takes no back-stack arguments. The scanner's result goes straight to connectKiosk.
            KioskQrScannerContent(viewModel, navController, isLoading, uiMessage)
        }

        // 24. Kiosk Connected
        navGraphBuilder.composable(
            route = Screen.KioskConnected.route,
            arguments = listOf(
                navArgument("qrToken") { type = NavType.StringType; defaultValue = "" },
                navArgument("reservationToken") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            KioskConnectedContent(navController, kioskConnectData, backStackEntry)
        }

        // 25. Print With Code
        navGraphBuilder.composable(
            route = Screen.PrintWithCode.route,
            arguments = listOf(
                navArgument("qrToken") { type = NavType.StringType; defaultValue = "" },
                navArgument("reservationToken") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            PrintWithCodeContent(viewModel, navController, kioskConnectData, printJobs, isLoading, uiMessage, backStackEntry)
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
            ConfirmKioskPrintDestination(viewModel, navController, activeJob, kioskConnectData, isLoading, uiMessage, this, backStackEntry)
        }

        // 27. Kiosk Print Status
        navGraphBuilder.composable(
            route = Screen.KioskPrintStatus.route,
            arguments = listOf(
                navArgument("claimToken") { type = NavType.StringType; defaultValue = "" }
            )
        ) { backStackEntry ->
            KioskPrintStatusDestination(navController, this, backStackEntry)
        }

        // 28. Notifications
        navGraphBuilder.composable(Screen.Notifications.route) {
            // Before the wallet loads, the screen gets a default Wallet() instead of null. Back
            // pops this entry, and other routes are pushed on top of it.
            NotificationsScreen(
                currentUserValue(currentUser),
                walletValue(wallet) ?: Wallet(),
                activeJobValue(activeJob),
                onNavigateBack = { popBack(navController) },
                onNavigateToRoute = { route -> navController.navigate(route) }
            )
        }
    }

    // Splash route: waits for the session check, then leaves the splash screen off the back stack.
    private fun splashRoute(
        sessionManager: SessionManager,
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        sessionState: State<out SessionState>,
        deepLinkIntent: State<out Intent?>
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        SplashScreen(
            sessionStateValue(sessionState),
            sessionManager.isIntroVideoCompleted(),
            deepLinkIntentValue(deepLinkIntent)?.data != null,
            remember(viewModel) {
                { viewModel.retryStartupSessionCheck() }
            },
            remember(navController) {
                { destination: String ->
                    // A link handled during the session check may already have opened its screen
                    // over the splash (still composed while it animates out); that screen stays.
                    if (navController.currentDestination?.route == Screen.Splash.route) {
                        navController.navigate(destination) {
                            popUpTo(Screen.Splash.route) { inclusive = true }
                        }
                    }
                }
            },
            remember(navController) {
                {
                    // Unlike the callback above, this one navigates without checking the current
                    // destination. It always removes Splash and opens Home.
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Splash.route) { inclusive = true }
                    }
                }
            }
        )
    }

    // Intro video route: marks the intro as seen and continues to home or welcome.
    private fun introRoute(
        sessionManager: SessionManager,
        viewModel: PrintBeeViewModel,
        navController: NavHostController
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        IntroVideoScreen(
            remember(sessionManager, viewModel, navController) {
                {
                    // Marked before navigating, so the next launch's splash sees the intro as done
                    // even if the navigation below is cut short.
                    sessionManager.markIntroVideoCompleted()
                    // Read at the moment of the tap, not captured when the route was built.
                    val nextDestination = if (viewModel.isLoggedIn.value) {
                        Screen.Home.route
                    } else {
                        Screen.Welcome.route
                    }
                    // Removing Intro means back from Home or Welcome does not replay the video.
                    navController.navigate(nextDestination) {
                        popUpTo(Screen.Intro.route) { inclusive = true }
                    }
                }
            }
        )
    }

    /**
     * Welcome stays on the back stack under Login and Register, which both popUpTo(Welcome) calls
     * rely on.
     */
    private fun welcomeRoute(
        navController: NavHostController
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        WelcomeScreen(
            remember(navController) {
                { navController.navigate(Screen.Login.route) }
            },
            remember(navController) {
                { navController.navigate(Screen.Register.route) }
            }
        )
    }

    // Login route: shows the current error message, if any, and goes home after a successful login.
    private fun loginRoute(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isLoading: State<Boolean>,
        uiMessage: State<out UiMessage?>
    ): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        LoginScreen(
            isLoadingValue(isLoading),
            (uiMessageValue(uiMessage) as? UiMessage.Error)?.text,
            remember(viewModel, navController) {
                { id: String, pass: String ->
                    viewModel.login(id, pass) {
                        // Welcome and everything above it are removed, so back from Home leaves
                        // the app. If Welcome is not on the back stack, as after PrintCode's
                        // continue action, nothing is popped and Home is pushed on top of the
                        // existing entries.
                        navController.navigate(Screen.Home.route) {
                            popUpTo(Screen.Welcome.route) { inclusive = true }
                        }
                    }
                }
            },
            remember(navController) {
                { onSkipLogin(navController) }
            },
            remember(navController) {
                { popBack(navController) }
            },
            remember(navController) {
                { navigateToRegister(navController) }
            },
            remember(navController) {
                { navigateToForgotPassword(navController) }
            }
        )
    }

    // Skipping sign-in opens Home without a session, as the splash's offline path does. Welcome
    // and everything above it leave the back stack.
    private fun onSkipLogin(navController: NavHostController) {
        // Nothing is checked or set before opening Home. Screens reached this way see whatever
        // session state the view model holds.
        navController.navigate(Screen.Home.route) {
            popUpTo(Screen.Welcome.route) { inclusive = true }
        }
    }

    /**
     * Replaces Login with Register, so back from Register does not return to Login.
     */
    private fun navigateToRegister(navController: NavHostController) {
        navController.navigate(Screen.Register.route) {
            popUpTo(Screen.Login.route) { inclusive = true }
        }
    }

    /**
     * Pushed on top of Login, so back returns to the sign-in form.
     */
    private fun navigateToForgotPassword(navController: NavHostController) {
        navController.navigate(Screen.ForgotPassword.route)
    }

    @Composable
    private fun AnimatedContentScope.ForgotPasswordDestination(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isLoading: State<Boolean>,
        uiMessage: State<out UiMessage?>
    ) {
        // errorMessage shows only UiMessage.Error text. Other message kinds are only toasted by
        // HandleUiMessages.
        ForgotPasswordScreen(
            isLoading = isLoadingValue(isLoading),
            errorMessage = (uiMessageValue(uiMessage) as? UiMessage.Error)?.text,
            onSendResetLink = { email, onLinkSent ->
                viewModel.sendForgotPasswordLink(email, onLinkSent)
            },
            onBackToSignIn = {
                navController.navigate(Screen.Login.route) {
                    popUpTo(Screen.ForgotPassword.route) { inclusive = true }
                }
            },
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    @Composable
    private fun AnimatedContentScope.RegisterDestination(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        regStep: State<Int>,
        regName: State<String>,
        regMobile: State<String>,
        regEmail: State<String>,
        isLoading: State<Boolean>,
        uiMessage: State<out UiMessage?>,
        emailCooldownSec: State<Int>,
        whatsappCooldownSec: State<Int>
    ) {
        // Named arguments bind each of the several String and Int states to the right parameter.
        // Back handling and the sign-in link both go through the companion helpers, which reset
        // the view model's registration flow.
        RegisterScreen(
            registerStep = regStepValue(regStep),
            regName = regNameValue(regName),
            regMobile = regMobileValue(regMobile),
            regEmail = regEmailValue(regEmail),
            isLoading = isLoadingValue(isLoading),
            errorMessage = (uiMessageValue(uiMessage) as? UiMessage.Error)?.text,
            emailCooldownSeconds = emailCooldownSecValue(emailCooldownSec),
            whatsappCooldownSeconds = whatsappCooldownSecValue(whatsappCooldownSec),
            onSendEmailOtp = { name, mobile, email ->
                viewModel.sendRegistrationEmailOtp(
                    name = name,
                    mobile = mobile,
                    email = email,
                    onSuccess = { }
                )
            },
            onVerifyEmailOtp = { otp ->
                viewModel.verifyRegistrationEmailOtp(otp = otp, onSuccess = { })
            },
            onResendEmailOtp = {
                viewModel.resendRegistrationEmailOtp()
            },
            onVerifyWhatsappOtp = { otp ->
                viewModel.verifyRegistrationWhatsappOtp(otp = otp, onSuccess = { })
            },
            onResendWhatsappOtp = {
                viewModel.resendRegistrationWhatsappOtp(onSuccess = { })
            },
            onSetCredentials = { password, confirmPassword ->
                completeRegistrationAndGoHome(viewModel, navController, password, confirmPassword)
            },
            onChangeStep = { targetStep ->
                updateRegistrationStep(viewModel, targetStep)
            },
            onNavigateBack = {
                handleRegistrationBack(viewModel, navController, regStep)
            },
            onSignInClick = { resetRegistrationAndGoToLogin(viewModel, navController) }
        )
    }

    // --------------------------------------------------------------------------
    // Print flow
    // --------------------------------------------------------------------------

    @Composable
    private fun uploadRouteContent(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        currentDocState: State<UploadedDocument?>,
        isLoadingState: State<Boolean>,
        uiMessageState: State<UiMessage?>,
        uploadProgressState: State<UploadProgressState>,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Pushes PrintOptions on top of Upload, so back from the options returns here. The
        // uploaded document lives in the view model, not in this entry.
        UploadScreen(
            currentDoc = currentDocValue(currentDocState),
            isLoading = isLoadingValue(isLoadingState),
            errorMsg = (uiMessageValue(uiMessageState) as? UiMessage.Error)?.text,
            uploadProgress = uploadProgressValue(uploadProgressState),
            onUploadDocument = { context, uri, filename, mimeType, onDone ->
                viewModel.uploadDocument(context, uri, filename, mimeType, onDone)
            },
            onNext = {
                navController.navigate(Screen.PrintOptions.route)
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }

    @Composable
    private fun printOptionsRouteContent(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        currentDocState: State<UploadedDocument?>,
        printModeState: State<PrintMode>,
        paperSizeState: State<PaperSize>,
        sidesState: State<Sides>,
        copiesState: State<Int>,
        priceSummaryState: State<PriceCalculationResponse?>,
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Arguments are positional and must follow PrintOptionsScreen's parameter order. Each of
        // the four change callbacks passes a single named argument to updatePrintConfig. The last
        // two lambdas are the next and back actions.
        PrintOptionsScreen(
            currentDocValue(currentDocState),
            printModeValue(printModeState),
            paperSizeValue(paperSizeState),
            sidesValue(sidesState),
            copiesValue(copiesState),
            priceSummaryValue(priceSummaryState),
            { viewModel.updatePrintConfig(printMode = it) },
            { viewModel.updatePrintConfig(paperSize = it) },
            { viewModel.updatePrintConfig(sides = it) },
            { viewModel.updatePrintConfig(copies = it) },
            {
                // ReviewOrder reads the document and settings from the same view model states, so
                // nothing is passed in the route.
                navController.navigate(Screen.ReviewOrder.route)
            },
            {
                navController.popBackStack()
            }
        )
    }

    /**
     * Non-inclusive: Home stays and only the entries above it are removed before the push.
     */
    private fun NavOptionsBuilder.popToHome() {
        popUpTo(Screen.Home.route)
    }

    private fun NavArgumentBuilder.stringArgument() {
        type = NavType.StringType
    }

    private fun NavArgumentBuilder.floatArgument() {
        type = NavType.FloatType
    }

    @Composable
    private fun AnimatedContentScope.paymentSuccessDestination(
        navController: NavHostController,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle, or a missing code, gives an empty code.
        val code = backStackEntry.arguments?.getString("code") ?: ""
        // The amount travels as a Float. Example: 123.45 stored as a Float widens to
        // 123.44999694824219, so the figure shown depends on how the success screen formats it. A
        // missing value gives 0.0.
        val amount = backStackEntry.arguments?.getFloat("amount")?.toDouble() ?: 0.0
        // Start printing keeps Home and puts PrintCode right above it. Back home pops Home itself
        // and pushes a fresh one.
        PaymentSuccessScreen(
            orderCode = code,
            amount = amount,
            onStartPrinting = { navController.navigate(Screen.PrintCode.route) { popToHome() } },
            onBackHome = {
                navController.navigate(Screen.Home.route) { popUpTo(Screen.Home.route) { inclusive = true } }
            }
        )
    }

    @Composable
    private fun AnimatedContentScope.printCodeDestination(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        activeJobState: State<PrintJob?>,
        printJobsState: State<List<PrintJob>>,
        isPrintJobLoadingState: State<Boolean>,
        printJobErrorState: State<String?>,
        isPrintJobAuthErrorState: State<Boolean>
    ) {
        // The five states are read here during composition, so this destination recomposes when
        // any of them changes.
        val activeJob = activeJobValue(activeJobState)
        val jobs = printJobsValue(printJobsState)
        val isLoading = isPrintJobLoadingValue(isPrintJobLoadingState)
        val error = printJobErrorValue(printJobErrorState)
        val isAuthError = isPrintJobAuthErrorValue(isPrintJobAuthErrorState)
        // Retry asks the view model for the active job again. Continue opens Login while keeping
        // Home on the back stack, since that popUpTo is non-inclusive.
        PrintCodeScreen(
            activeJob = activeJob,
            printJobs = jobs,
            isLoading = isLoading,
            error = error,
            isAuthError = isAuthError,
            onRetry = { viewModel.fetchActivePrintJob() },
            onUploadClick = { navController.navigate(Screen.Upload.route) },
            onContinue = {
                navController.navigate(Screen.Login.route) { popUpTo(Screen.Home.route) { inclusive = false } }
            },
            onBackHome = {
                navController.navigate(Screen.Home.route) { popUpTo(Screen.Home.route) { inclusive = true } }
            },
            onBack = { navController.popBackStack() }
        )
    }

    /**
     * Tab switches here go through navigateToTabRoute, like the other tabs.
     */
    @Composable
    private fun AnimatedContentScope.printsRoute(
        viewModel: PrintBeeViewModel,
        navController: androidx.navigation.NavHostController,
        printJobsState: State<List<com.example.data.model.PrintJob>>,
        backStackEntry: androidx.navigation.NavBackStackEntry
    ) {
            // Selecting a job sets it as the active job before PrintCode opens, so that screen
            // shows the chosen job.
            val printJobs = printJobsValue(printJobsState)
            MyPrintsScreen(
                printJobs = printJobs,
                onPrintJobClick = { job ->
                    viewModel.selectActiveJob(job)
                    openPrintCode(navController)
                },
                onUploadClick = { navigateToTabRoute(navController, Screen.Home.route) }
            ,
                onNavigateToTab = { tab ->
                    navigateToTabRoute(navController, tab.route)
                })
    }

    @Composable
    private fun AnimatedContentScope.walletRoute(
        viewModel: PrintBeeViewModel,
        navController: androidx.navigation.NavHostController,
        walletState: State<Wallet?>,
        currentUserState: State<User?>,
        transactionsState: State<List<WalletTransaction>>,
        walletErrorState: State<String?>,
        backStackEntry: androidx.navigation.NavBackStackEntry
    ) {
            // All four states are read during composition. The wallet and user may be null until
            // they load.
            val wallet = walletValue(walletState)
            val user = currentUserValue(currentUserState)
            val transactions = transactionsValue(transactionsState)
            val error = walletErrorValue(walletErrorState)
            WalletScreen(
                wallet = wallet,
                currentUser = user,
                recentTransactions = transactions,
                errorMessage = error,
                onRechargeNowClick = { navController.navigate(Screen.RechargeWallet.route) },
                onCollegeBonusClick = { openCollegeBonus(viewModel, navController) },
                onViewTransactionsClick = { navController.navigate(Screen.TransactionHistory.route) },
                onUploadClick = { navigateToTabRoute(navController, Screen.Home.route) }
            ,
                onNavigateToTab = { tab ->
                    navigateToTabRoute(navController, tab.route)
                }
                    ,
                onRefresh = { refreshDashboard(viewModel) }
            )
    }

    @Composable
    private fun AnimatedContentScope.rechargeRoute(
        viewModel: PrintBeeViewModel,
        navController: androidx.navigation.NavHostController,
        rechargeOffersState: State<List<RechargeOffer>>,
        isLoadingState: State<Boolean>,
        backStackEntry: androidx.navigation.NavBackStackEntry
    ) {
            // Keyed on Unit, so offers are fetched each time this destination enters composition,
            // including when the user comes back to it.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                fetchRechargeOffers(viewModel)
            }
            val rechargeOffers = rechargeOffersValue(rechargeOffersState)
            val isLoading = isLoadingValue(isLoadingState)
            // The order callback opens the checkout in a browser. The result comes back later
            // through a deep link or the resume check.
            RechargeWalletScreen(
                offers = rechargeOffers,
                isLoading = isLoading,
                onRechargeClick = { amount, bonus, offerId ->
                    viewModel.initiateCashfreeRecharge(amount, offerId) { order ->
                        openCheckout(this@MainActivity, order)
                    }
                },
                onBackClick = { popBack(navController) }
            )
    }

    @Composable
    private fun profileRouteContent(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isAppLockEnabled: State<Boolean>,
        sessionManager: SessionManager,
        currentUser: State<User?>,
        appTheme: State<SessionManager.AppTheme>,
        isAuthenticating: MutableState<Boolean>,
        isAppLocked: MutableState<Boolean>,
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Read during composition. The toggle callbacks use this value even if the user changes
        // before the tap.
        val activeUid = currentUser.value?.id
        ProfileScreen(
            currentUser = currentUser.value,
            appTheme = appTheme.value,
            onThemeSelected = { theme -> viewModel.setAppTheme(theme) },
            onCollegeBonusClick = { openCollegeBonus(viewModel, navController) },
            onWalletClick = { navigateToTabRoute(navController, Screen.Wallet.route) },
            isAppLockEnabled = isAppLockEnabled.value,
            onAppLockToggle = {
                // Both enabling and disabling App Lock require a successful biometric check
                if (isAppLockEnabled.value) {
                    // The direction is decided by the setting's value at tap time, and both
                    // directions need a successful biometric check.
                    triggerBiometricUnlock(
                        isAuthenticating,
                        isAppLocked,
                        {
                            // Disabling leaves the setup-done mark set, so the setup dialog is not
                            // offered to this user again.
                            sessionManager.setAppLockEnabledForUser(activeUid, false)
                            Toast.makeText(this@MainActivity, "App Lock disabled.", Toast.LENGTH_SHORT).show()
                        },
                        {
                            Toast.makeText(this@MainActivity, "Authentication required to disable App Lock.", Toast.LENGTH_SHORT).show()
                        }
                    )
                } else {
                    triggerBiometricUnlock(
                        isAuthenticating,
                        isAppLocked,
                        {
                            // Enabling from the profile also marks setup as done, just as the
                            // setup dialog does.
                            sessionManager.setAppLockEnabledForUser(activeUid, true)
                            sessionManager.setAppLockSetupDoneForUser(activeUid, true)
                            Toast.makeText(this@MainActivity, "App Lock enabled!", Toast.LENGTH_SHORT).show()
                        },
                        {
                            Toast.makeText(this@MainActivity, "Authentication required to enable App Lock.", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            },
            onTermsClick = { navController.navigate(Screen.Terms.route) },
            onPrivacyClick = { navController.navigate(Screen.PrivacyPolicy.route) },
            onLogout = {
                viewModel.logout {
                    // Runs only if logout calls back. Welcome then becomes the destination with
                    // the previous entries popped.
                    navController.navigate(Screen.Welcome.route) {
                        popUpTo(0) { inclusive = true }
                    }
                }
            },
            onHomeClick = { navigateToTabRoute(navController, Screen.Home.route) },
            onTabSelected = { tab ->
                navigateToTabRoute(navController, tab.route)
            }
        )
    }

    @Composable
    private fun termsRouteContent(
        navController: NavHostController,
        composableScope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Opens the shared screen on its first tab. Back simply pops this entry.
        TermsAndPrivacyScreen(
            initialTab = 0,
            onNavigateBack = { navController.popBackStack() }
        )
    }

    @Composable
    private fun TermsAndPrivacyContent(navController: NavHostController) {
        // Same screen as the Terms route, opened on tab 1.
        TermsAndPrivacyScreen(1, onNavigateBack = { navController.popBackStack() })
    }

    @Composable
    private fun KioskQrScannerContent(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isLoadingState: State<Boolean>,
        uiMessageState: State<UiMessage?>
    ) {
        // Read during composition. Only Error messages reach the scanner screen.
        val isLoading = isLoadingState.value
        val errorText = (uiMessageState.value as? UiMessage.Error)?.text

        // On success the scanner is popped as well, so back from the connected screen skips the
        // camera. A reservation token the server does not return becomes an empty string.
        KioskQrScannerScreen(
            isLoading = isLoading,
            errorMessage = errorText,
            onQrScanned = { qrToken, reservationToken ->
                viewModel.connectKiosk(
                    qrToken = qrToken, 
                    reservationToken = reservationToken,
                    onSuccess = { connectData ->
                        val targetQr = connectData.qrToken ?: qrToken
                        val targetReservation = connectData.reservationToken ?: ""
                        navController.navigate(Screen.KioskConnected.createRoute(targetQr, targetReservation)) {
                            // Pop the QR scanner off the back stack as well
                            popUpTo(Screen.KioskQrScanner.route) { inclusive = true }
                        }
                    }
                )
            },
            onBackClick = { navController.popBackStack() }
        )
    }

    @Composable
    private fun KioskConnectedContent(
        navController: NavHostController,
        kioskConnectDataState: State<KioskConnectData?>,
        backStackEntry: NavBackStackEntry
    ) {
        // The route is expected to carry a QR token. A missing one becomes an empty string.
        val argQr = backStackEntry.arguments?.getString("qrToken") ?: ""
        // "none" stands for a missing reservation token
        val argRes = backStackEntry.arguments?.getString("reservationToken")?.takeIf { it != "none" } ?: ""

        val kioskConnectData = kioskConnectDataState.value
        // Live connection data wins over the route arguments unless its value is blank. Example:
        // data qrToken "" and argument "abc" give "abc".
        val activeQr = kioskConnectData?.qrToken?.takeIf { it.isNotBlank() } ?: argQr
        val activeReservation = kioskConnectData?.reservationToken?.takeIf { it.isNotBlank() } ?: argRes
        // With no connection data, a fixed placeholder kiosk is shown, so the screen always has
        // something to display.
        val connectedKiosk = kioskConnectData?.effectiveKiosk ?: KioskInfo(
            machineId = "KIOSK-001",
            machineName = "PrintBee — Demo Site",
            location = "100 Example Road, Sample City"
        )

        KioskConnectedScreen(
            kiosk = connectedKiosk,
            qrToken = activeQr,
            reservationToken = activeReservation,
            onProceedClick = {
                navController.navigate(Screen.PrintWithCode.createRoute(activeQr, activeReservation))
            },
            onBackClick = { navController.popBackStack() }
        )
    }

    @Composable
    private fun PrintWithCodeContent(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        kioskConnectDataState: State<KioskConnectData?>,
        printJobsState: State<List<PrintJob>>,
        isLoadingState: State<Boolean>,
        uiMessageState: State<UiMessage?>,
        backStackEntry: NavBackStackEntry
    ) {
        // Same resolution as KioskConnectedContent, so both screens work with the same tokens for
        // one connection.
        val argQr = backStackEntry.arguments?.getString("qrToken") ?: ""
        val argRes = backStackEntry.arguments?.getString("reservationToken")?.takeIf { it != "none" } ?: ""

        val kioskConnectData = kioskConnectDataState.value
        val activeQr = kioskConnectData?.qrToken?.takeIf { it.isNotBlank() } ?: argQr
        val activeReservation = kioskConnectData?.reservationToken?.takeIf { it.isNotBlank() } ?: argRes

        // Submitting a code and picking a job both run the same two-step begin and claim sequence.
        // The tokens resolved above are captured for both.
        PrintWithCodeScreen(
            printJobs = printJobsState.value,
            isSubmitting = isLoadingState.value,
            errorMessage = (uiMessageState.value as? UiMessage.Error)?.text,
            onSubmitCode = { code -> beginKioskFromQr(viewModel, activeQr, activeReservation, navController, code) },
            onJobSelect = { job -> beginKioskFromJob(viewModel, activeQr, activeReservation, navController, job) },
            onBackClick = { popBack(navController) }
        )
    }

    /**
     * The steps are chained through callbacks: the claim runs only after beginCodeKiosk succeeds,
     * and navigation only after the claim. A failure at either step stays on this screen.
     */
    private fun beginKioskFromQr(
        vm: PrintBeeViewModel,
        qrToken: String,
        rToken: String,
        navController: NavHostController,
        printCode: String
    ) {
        vm.beginCodeKiosk(qrToken, rToken) {
            // A blank or missing claim token is sent as "claim_none". ConfirmKioskPrintDestination
            // turns that back into an empty string.
            vm.claimKioskPrint(qrToken, rToken, printCode) { claim ->
                val cToken = claim.claimToken?.takeIf { it.isNotBlank() } ?: "claim_none"
                navController.navigate(
                    Screen.ConfirmKioskPrint.createRoute(qrToken, rToken, printCode, cToken)
                )
            }
        }
    }

    /**
     * Selecting the job comes first, so the confirm screen's active job is the one the user
     * picked.
     */
    private fun beginKioskFromJob(
        vm: PrintBeeViewModel,
        qrToken: String,
        rToken: String,
        navController: NavHostController,
        job: PrintJob
    ) {
        vm.selectActiveJob(job)
        vm.beginCodeKiosk(qrToken, rToken) {
            vm.claimKioskPrint(qrToken, rToken, job.printCode) { claim ->
                val cToken = claim.claimToken?.takeIf { it.isNotBlank() } ?: "claim_none"
                navController.navigate(
                    Screen.ConfirmKioskPrint.createRoute(qrToken, rToken, job.printCode, cToken)
                )
            }
        }
    }

    @Composable
    private fun ConfirmKioskPrintDestination(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        activeJob: State<PrintJob?>,
        kioskConnectData: State<KioskConnectData?>,
        isLoading: State<Boolean>,
        uiMessage: State<UiMessage?>,
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Read from the back-stack arguments. Each falls back to an empty value when missing.
        val qrToken = backStackEntry.arguments?.getString("qrToken") ?: ""
        val reservationToken =
            backStackEntry.arguments?.getString("reservationToken")?.takeIf { it != "none" }
        val backStackPrintCode =
            backStackEntry.arguments?.getString("printCode") ?: ""
        // Reverses the "claim_none" marker written by the begin helpers, giving an empty claim
        // token.
        val claimToken = backStackEntry.arguments?.getString("claimToken")?.takeIf { it != "claim_none" } ?: ""

        // The job shown comes from the view model's active job, not from the route. The printCode
        // argument is shown separately.
        val job = activeJobValue(activeJob)
        val data = kioskConnectDataValue(kioskConnectData)
        // Fallback kiosk shown when no kiosk connection data is available
        val kiosk = data?.effectiveKiosk ?: KioskInfo(
            machineId = "KIOSK-001",
            machineName = "PrintBee — Demo Campus"
        )
        val loading = isLoadingValue(isLoading)
        val error = (uiMessageValue(uiMessage) as? UiMessage.Error)?.text

        // Remembered per claim token, so a new entry with another token gets a new callback. After
        // confirmation the status route receives the job token if the server sent one, otherwise
        // the claim token. Home stays below it.
        val onConfirm = remember(viewModel, claimToken, navController) {
            {
                viewModel.confirmKioskPrint(claimToken) { confirm ->
                    navController.navigate(
                        Screen.KioskPrintStatus.createRoute(
                            confirm.jobToken ?: claimToken
                        )
                    ) {
                        popUpTo(Screen.Home.route)
                    }
                }
            }
        }
        // Cancel only pops this entry. The claim is not released here.
        val onCancel: () -> Unit = remember(navController) { { navController.popBackStack() } }

        ConfirmKioskPrintScreen(
            job = job,
            kiosk = kiosk,
            printCode = backStackPrintCode,
            isLoading = loading,
            error = error,
            onConfirm = onConfirm,
            onCancel = onCancel
        )
    }

    @Composable
    private fun KioskPrintStatusDestination(
        navController: NavHostController,
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The argument is named claimToken but may hold a job token, depending on what the confirm
        // step passed.
        val jobToken =
            backStackEntry.arguments?.getString("claimToken") ?: ""
        val onHome = remember(navController) {
            {
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            }
        }
        KioskPrintStatusScreen(jobToken, onHome)
    }

    /**
     * Passes no callbacks, so success only clears the lock and restarts the idle clock.
     */
    private fun retryBiometricUnlock(
        isAuthenticating: MutableState<Boolean>,
        isAppLocked: MutableState<Boolean>
    ) {
        triggerBiometricUnlock(isAuthenticating, isAppLocked)
    }

    /**
     * These helpers use only their parameters and the Screen routes, so they keep no activity
     * state.
     */
    companion object {
        // --------------------------------------------------------------------------
        // Navigation routes
        // --------------------------------------------------------------------------

        private fun openMyPrints(navController: NavHostController) {
            navigateToTabRoute(navController, Screen.MyPrints.route)
        }

        private fun openPrintCode(navController: NavHostController) {
            navController.navigate(Screen.PrintCode.route)
        }

        private fun openWallet(navController: NavHostController) {
            navigateToTabRoute(navController, Screen.Wallet.route)
        }

        /**
         * Resetting before the push means every visit starts from the view model's reset college
         * bonus state.
         */
        private fun openCollegeBonus(
            viewModel: PrintBeeViewModel,
            navController: NavHostController
        ) {
            viewModel.resetCollegeBonusFlow()
            navController.navigate(Screen.CollegeBonus.route)
        }

        private fun openProfile(navController: NavHostController) {
            navigateToTabRoute(navController, Screen.Profile.route)
        }

        private fun openKioskQrScanner(navController: NavHostController) {
            navController.navigate(Screen.KioskQrScanner.route)
        }

        private fun refreshDashboard(viewModel: PrintBeeViewModel) {
            viewModel.refreshDashboard()
        }

        private fun completeRegistrationAndGoHome(
            viewModel: PrintBeeViewModel,
            navController: NavHostController,
            pass: String,
            confirmPass: String
        ) {
            // The registration result is ignored. Home replaces Welcome and everything above it.
            viewModel.completeRegistration(pass, confirmPass) { _ ->
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Welcome.route) { inclusive = true }
                }
            }
        }

        private fun updateRegistrationStep(viewModel: PrintBeeViewModel, targetStep: Int) { viewModel.setRegistrationStep(targetStep) }

        // Steps back one registration step, or leaves the flow from its first step.
        private fun handleRegistrationBack(viewModel: PrintBeeViewModel, navController: NavHostController, regStep: State<Int>) {
            // Example: at step 3, back moves to step 2. At step 1 or lower, the flow is reset and
            // the screen is popped.
            if (regStepValue(regStep) > 1) {
                viewModel.setRegistrationStep(regStepValue(regStep) - 1)
            } else {
                viewModel.resetRegistrationFlow()
                navController.popBackStack()
            }
        }

        /**
         * Resets before leaving, so a later visit to Register does not show the abandoned inputs.
         */
        private fun resetRegistrationAndGoToLogin(viewModel: PrintBeeViewModel, navController: NavHostController) {
            viewModel.resetRegistrationFlow()
            navController.navigate(Screen.Login.route) {
                popUpTo(Screen.Register.route) { inclusive = true }
            }
        }

        @Composable
        // This function shows one full screen or section of the app flow.
        private fun OtpVerificationContent(
            viewModel: PrintBeeViewModel,
            navController: NavHostController,
            isLoading: State<Boolean>,
            uiMessage: State<UiMessage?>,
            animatedScope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
        ) {
            // The email comes from the route argument, so the OTP screen and the verify call use
            // the same address.
            val email = backStackEntry.arguments?.getString("email") ?: ""
            OtpVerificationScreen(
                email = email,
                isLoading = isLoadingValue(isLoading),
                errorMessage = (uiMessageValue(uiMessage) as? UiMessage.Error)?.text,
                onVerifyOtp = remember(viewModel, email, navController) {
                    { otp ->
                        viewModel.verifyEmailOtp(email, otp) {
                            navController.navigate(Screen.Home.route) {
                                popUpTo(Screen.Welcome.route) { inclusive = true }
                            }
                        }
                    }
                },
                onBack = remember(navController) { { navController.popBackStack() } }
            )
        }

        @Composable
        // This function shows one full screen or section of the app flow.
        private fun HomeContent(
            navController: NavHostController,
            viewModel: PrintBeeViewModel,
            currentUserState: State<User?>,
            walletState: State<Wallet?>,
            printJobsState: State<List<PrintJob>>,
            activeJobState: State<PrintJob?>,
            animatedScope: AnimatedContentScope,
            backStackEntry: NavBackStackEntry
        ) {
            // Upload opens through tab navigation and Notifications and Top-up are pushed
            // normally. The map action opens the QR scanner, and offers open the college bonus
            // flow.
            HomeScreen(
                user = currentUserValue(currentUserState),
                wallet = walletValue(walletState),
                recentJobs = printJobsValue(printJobsState),
                activeJob = activeJobValue(activeJobState),
                onNavigateToUpload = remember(navController) {
                    { navigateToTabRoute(navController, Screen.Upload.route) }
                },
                onNavigateToMap = remember(navController) { { openKioskQrScanner(navController) } },
                onNavigateToHistory = remember(navController) { { openMyPrints(navController) } },
                onNavigateToWallet = remember(navController) { { openWallet(navController) } },
                onNavigateToProfile = remember(navController) { { openProfile(navController) } },
                onNavigateToNotifications = remember(navController) { { navController.navigate(Screen.Notifications.route) } },
                onNavigateToOffers = remember(viewModel, navController) { { openCollegeBonus(viewModel, navController) } },
                onTopUpWallet = remember(navController) { { navController.navigate(Screen.RechargeWallet.route) } }
            )
        }

        // Switches to a tab route, keeping a single copy of each tab and saving/restoring its state.
        private fun navigateToTabRoute(navController: NavHostController, route: String) {
            // Choosing the tab that is already shown does nothing, instead of building a duplicate
            // entry.
            if (navController.currentDestination?.route == route) return
            navController.navigate(route) {
                // Pops down to the graph's start destination, saving the state of the popped
                // entries under this tab so it can be restored.
                popUpTo(navController.graph.startDestinationId) {
                    saveState = true
                }
                // Keeps at most one copy of the tab on top of the stack.
                launchSingleTop = true
                // Brings back the state saved when this tab was last left, if there is any.
                restoreState = true
            }
        }

        private fun NavArgumentBuilder.purposeArgument() {
            type = NavType.StringType
        }

        /**
         * Must stay FloatType to match getFloat in CashfreeCheckoutRoute.
         */
        private fun NavArgumentBuilder.amountArgument() {
            type = NavType.FloatType
        }

        /**
         * Kept as a StringType argument so it matches the getString call in CashfreeCheckoutRoute.
         */
        private fun NavArgumentBuilder.referenceIdArgument() {
            type = NavType.StringType
        }

        @Composable
        private fun AnimatedContentScope.PrintReviewRoute(
            viewModel: PrintBeeViewModel,
            activity: MainActivity,
            navController: NavHostController,
            currentDocState: State<UploadedDocument?>,
            printModeState: State<PrintMode>,
            paperSizeState: State<PaperSize>,
            sidesState: State<Sides>,
            copiesState: State<Int>,
            priceSummaryState: State<PriceCalculationResponse?>,
            walletState: State<Wallet?>,
            isLoadingState: State<Boolean>,
            backStackEntry: NavBackStackEntry
        ) {
            // All values are read during composition and captured by the pay callbacks below as
            // they stand at that moment.
            val currentDoc = currentDocState.value
            val printMode = printModeState.value
            val paperSize = paperSizeState.value
            val sides = sidesState.value
            val copies = copiesState.value
            val priceSummary = priceSummaryState.value
            val wallet = walletState.value
            val isLoading = isLoadingState.value

            // The checkout is opened in an external browser. The payment is verified later by the
            // deep link handlers or by the resume check.
            val onPayWithCashfree: () -> Unit = {
                viewModel.initiateCashfreePrintPayment { paymentOrder ->
                    // Prefer the server's checkout URL, otherwise build one from the job token
                    val checkoutUrl = paymentOrder.checkoutUrl?.takeIf { it.isNotBlank() }
                        ?: paymentOrder.jobToken?.takeIf { it.isNotBlank() }?.let { token -> "https://print.example/mobile/payment.php?job=$token" }
                        ?: ""
                    
                    // With neither a URL nor a job token, only a toast is shown and no browser
                    // opens.
                    if (checkoutUrl.isNotBlank()) {
                        try {
                            // Try launching with Chrome package forced
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                                // Needed when starting from a non-activity context. Here it also
                                // opens the browser in its own task.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                // Restricts the intent to one browser package. If that package is
                                // missing, startActivity throws and the catch below tries again
                                // without the restriction.
                                setPackage("com.android.chrome")
                            }
                            activity.startActivity(intent)
                        } catch (e: Exception) {
                            // Regular fallback
                            try {
                                // Without a package set, the system chooses any app that can view
                                // the link. A toast is shown only if that fails too.
                                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                activity.startActivity(fallbackIntent)
                            } catch (e2: Exception) {
                                android.widget.Toast.makeText(activity, "Could not open browser: ${e2.message}", android.widget.Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        android.widget.Toast.makeText(activity, "No valid checkout URL from server.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // Wallet payment completes in the app. Home is kept and the upload, options and review
            // entries above it are removed before the success screen opens.
            ReviewOrderScreen(
                selectedDoc = currentDoc,
                printMode = printMode,
                paperSize = paperSize,
                sides = sides,
                copies = copies,
                priceCalculation = priceSummary,
                wallet = wallet,
                isLoading = isLoading,
                onPayWithWallet = {
                    viewModel.payWithWallet { completedJob ->
                        navController.navigate(Screen.PaymentSuccess.createRoute(completedJob.printCode, completedJob.totalPrice)) {
                            popUpTo(Screen.Home.route)
                        }
                    }
                },
                onPayWithCashfree = onPayWithCashfree,
                onRechargeWallet = {
                    navController.navigate(Screen.RechargeWallet.route)
                },
                onBack = {
                    navController.popBackStack()
                },
                onCancel = {
                    navController.popBackStack()
                }
            )
        }

        @Composable
        private fun AnimatedContentScope.CashfreeCheckoutRoute(
            viewModel: PrintBeeViewModel,
            activity: MainActivity,
            navController: NavHostController,
            isLoadingState: State<Boolean>,
            backStackEntry: NavBackStackEntry
        ) {
            // Since the route gives purpose the default "ORDER", the fallback here applies only
            // when the entry has no arguments bundle.
            val purpose = backStackEntry.arguments?.getString("purpose") ?: "PRINT_JOB"
            // Read with getFloat to match the FloatType declared for this argument.
            val amount = backStackEntry.arguments?.getFloat("amount")?.toDouble() ?: 0.0
            val referenceId = backStackEntry.arguments?.getString("referenceId") ?: ""
            
            // Collected inside the destination, so it is collected only while this route is
            // composed and the lifecycle is at least STARTED.
            val activeOrder by viewModel.activeCashfreeOrder.collectAsStateWithLifecycle()
            val isLoading = isLoadingState.value

            // The screen falls back to the route amount until the active order is available.
            CashfreeCheckoutScreen(
                order = activeOrder,
                purpose = purpose,
                fallbackAmount = amount,
                isLoading = isLoading,
                onOpenCheckout = { checkoutUrl ->
                    try {
                        // Same launch as on the review screen: one browser package first, then any
                        // viewer app, then a toast.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            setPackage("com.android.chrome")
                        }
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        try {
                            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            activity.startActivity(fallbackIntent)
                        } catch (e2: Exception) {
                            android.widget.Toast.makeText(activity, "Could not open browser: ${e2.message}", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                onVerified = { orderId, sessionId ->
                    if (purpose == "WALLET_RECHARGE") {
                        // Only "WALLET_RECHARGE" verifies a recharge, with a bonus of 0.0. Any
                        // other purpose, including the default "ORDER", is verified as a print
                        // payment.
                        viewModel.verifyCashfreeRecharge(orderId, sessionId, amount, 0.0) {
                            navController.navigate(Screen.PaymentSuccess.createRoute("none", amount)) {
                                popUpTo(Screen.Wallet.route) // Pop up to the Wallet Screen
                            }
                        }
                    } else {
                        // The success route shows the verified job's own code and price, not the
                        // amount from the route.
                        viewModel.verifyCashfreePrintPayment(orderId, sessionId) { job ->
                            navController.navigate(Screen.PaymentSuccess.createRoute(job.printCode, job.totalPrice)) {
                                popUpTo(Screen.Home.route)
                            }
                        }
                    }
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        // Opens the order's checkout page in Chrome, falling back to any browser
        // and finally to a toast if no browser can handle it.
        private fun openCheckout(activity: FragmentActivity, order: CashfreeOrderResponse) {
            // A non-blank checkout URL from the server is used as given. Otherwise a URL is built
            // from the order id.
            val url = order.checkoutUrl?.takeIf { it.isNotBlank() }
                ?: "https://payments.example/mobile/payment.php?topup_order=${order.orderId}"
            // Tried in order: the forced browser package, then any viewer app, then a toast with
            // the error message.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    setPackage("com.android.chrome")
                }
                activity.startActivity(intent)
            } catch (_: Exception) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(activity, "Could not open browser: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Shared back action for several routes. Popping with nothing below it leaves the back
         * stack unchanged.
         */
        private fun popBack(navController: NavHostController) {
            navController.popBackStack()
        }

        @Composable
        private fun collegeBonusContent(
            viewModel: PrintBeeViewModel,
            navController: NavHostController,
            currentUser: State<User?>,
            collegeStep: State<Int>,
            collegeEnrollment: State<String>,
            collegeEmail: State<String>,
            collegeOtp: State<String>,
            isLoading: State<Boolean>,
            uiMessage: State<UiMessage?>,
            scope: AnimatedContentScope,
            entry: NavBackStackEntry
        ) {
            // Each callback is remembered per view model or controller, so its identity stays
            // stable across recompositions and the screen does not see a new lambda on every state
            // change.
            val onCollegeSubmit = remember(viewModel) {
                { enrollment: String, email: String ->
                    viewModel.setCollegeInputs(enrollment, email)
                }
            }
            val onCollegeOtpChanged = remember(viewModel) {
                { value: String -> viewModel.setCollegeOtp(value) }
            }
            val onSendOtp = remember(viewModel) {
                { viewModel.sendCollegeOtp() }
            }
            val onVerifyOtp = remember(viewModel) {
                { viewModel.verifyCollegeOtp() }
            }
            val onResetCollege = remember(viewModel) {
                { viewModel.resetCollegeBonusFlow() }
            }
            val onCollegeWalletNavigate = remember(navController) {
                {
                    // Removes the existing Wallet entry and everything above it, then pushes a
                    // fresh Wallet. The college bonus screen therefore leaves the stack too.
                    navController.navigate(Screen.Wallet.route) {
                        popUpTo(Screen.Wallet.route) { inclusive = true }
                    }
                }
            }
            val onCollegeBack = remember(navController) {
                { popBack(navController) }
            }

            // Read into a local so the smart cast to UiMessage.Error works on a single read.
            val uiMessageCurrent = uiMessage.value
            CollegeBonusScreen(
                student = currentUser.value,
                step = collegeStep.value,
                enrollment = collegeEnrollment.value,
                email = collegeEmail.value,
                otp = collegeOtp.value,
                isLoading = isLoading.value,
                error = if (uiMessageCurrent is UiMessage.Error) uiMessageCurrent.text else null,
                onSubmit = onCollegeSubmit,
                onOtpChanged = onCollegeOtpChanged,
                onSendOtp = onSendOtp,
                onVerifyOtp = onVerifyOtp,
                onReset = onResetCollege,
                onViewTransactions = onCollegeWalletNavigate,
                onBack = onCollegeBack
            )
        }

        @Composable
        private fun transactionHistoryContent(
            navController: NavHostController,
            transactions: State<List<WalletTransaction>>,
            scope: AnimatedContentScope,
            entry: NavBackStackEntry
        ) {
            val onHistoryBack = remember(navController) {
                { popBack(navController) }
            }
            TransactionHistoryScreen(
                transactions = transactions.value,
                onBack = onHistoryBack
            )
        }
    }
}

/**
 * Returns the disposable result so it can be the last expression of DisposableEffect. Disposing
 * removes the observer again.
 */
private fun registerSessionResumeObserver(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    sessionManager: SessionManager,
    viewModel: PrintBeeViewModel,
    navController: NavHostController
): DisposableEffectResult {
    // The observer only forwards events. onSessionResume does the filtering.
    val observer = LifecycleEventObserver { _, event ->
        onSessionResume(sessionManager, viewModel, navController, event)
    }
    // If the owner is already resumed, the newly added observer gets ON_RESUME at once, so pending
    // payments are checked when this effect first runs.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Returned, not just built, so DisposableEffect can remove the observer when it is disposed.
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}

/**
 * Checks two separate pending records. Both can be verified on the same resume.
 */
private fun onSessionResume(
    sessionManager: SessionManager,
    viewModel: PrintBeeViewModel,
    navController: NavHostController,
    event: androidx.lifecycle.Lifecycle.Event
) {
    // All other events, including ON_START and ON_PAUSE, are ignored.
    if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
        // Auto-verify pending Cashfree payment if it was previously initiated in the last 30 minutes
        val pendingOrder = sessionManager.getPendingCashfreePayment()
        // No saved payment means nothing to verify.
        if (pendingOrder != null) {
            // Wall-clock time, unlike the lock timing. Example: saved 29 minutes ago gives
            // 1,740,000 ms, under 1,800,000, so it is verified. At 31 minutes it is skipped, and
            // the saved record is left as it is.
            val isRecent = System.currentTimeMillis() - pendingOrder.timestamp < 30 * 60 * 1000L
            if (isRecent) {
                // Uses the stored order id and job token, so verification does not need the deep
                // link to arrive.
                viewModel.autoVerifyCashfreePayment(pendingOrder.orderId, pendingOrder.jobToken) { paidJob ->
                    navigateToPaymentSuccess(navController, paidJob)
                }
            }
        }
        
        // Auto-verify pending Wallet Recharge
        val pendingRecharge = sessionManager.getPendingWalletRecharge()
        // Handled separately from the print payment, with its own 30-minute window.
        if (pendingRecharge != null) {
            val isRecent = System.currentTimeMillis() - pendingRecharge.timestamp < 30 * 60 * 1000L
            if (isRecent) {
                // No deposit token is stored, so an empty one is sent. The stored amounts serve as
                // the fallbacks.
                viewModel.verifyCashfreeRecharge(
                    pendingRecharge.orderId,
                    "",
                    pendingRecharge.payAmount,
                    pendingRecharge.bonusAmount
                ) {
                    navigateToWalletSuccess(navController, pendingRecharge)
                }
            }
        }
    }
}

/**
 * Keeps Home and removes every entry above it, so back from the success screen lands on Home.
 */
private fun navigateToPaymentSuccess(navController: NavHostController, paidJob: PrintJob) {
    navController.navigate(Screen.PaymentSuccess.createRoute(paidJob.printCode, paidJob.totalPrice)) {
        popUpTo(Screen.Home.route)
    }
}

/**
 * Shows the sum of the stored pay and bonus amounts. Example: 200.0 plus 20.0 shows 220.0. The
 * stack is popped down to Wallet.
 */
private fun navigateToWalletSuccess(navController: NavHostController, pendingRecharge: SessionManager.PendingWalletRecharge) {
    navController.navigate(Screen.PaymentSuccess.createRoute("none", pendingRecharge.payAmount + pendingRecharge.bonusAmount)) {
        popUpTo(Screen.Wallet.route)
    }
}

// State readers for the route contents, one per state. Each reads the current value, so the
// composable that calls it recomposes when that state changes.
private fun sessionStateValue(sessionState: State<out SessionState>): SessionState = sessionState.value
private fun deepLinkIntentValue(deepLinkIntent: State<out Intent?>): Intent? = deepLinkIntent.value
private fun isLoadingValue(isLoading: State<Boolean>): Boolean = isLoading.value
private fun uiMessageValue(uiMessage: State<out UiMessage?>): UiMessage? = uiMessage.value
private fun regStepValue(regStep: State<Int>): Int = regStep.value
private fun regNameValue(regName: State<String>): String = regName.value
private fun regMobileValue(regMobile: State<String>): String = regMobile.value
private fun regEmailValue(regEmail: State<String>): String = regEmail.value
private fun emailCooldownSecValue(emailCooldownSec: State<Int>): Int = emailCooldownSec.value
private fun whatsappCooldownSecValue(whatsappCooldownSec: State<Int>): Int = whatsappCooldownSec.value
private fun currentUserValue(currentUser: State<User?>): User? = currentUser.value
private fun walletValue(wallet: State<Wallet?>): Wallet? = wallet.value
private fun walletErrorValue(walletError: State<String?>): String? = walletError.value
private fun transactionsValue(transactions: State<List<WalletTransaction>>): List<WalletTransaction> = transactions.value
private fun rechargeOffersValue(rechargeOffers: State<List<RechargeOffer>>): List<RechargeOffer> = rechargeOffers.value
private fun printJobsValue(printJobs: State<out List<PrintJob>>): List<PrintJob> = printJobs.value
private fun activeJobValue(activeJob: State<PrintJob?>): PrintJob? = activeJob.value
private fun printJobErrorValue(printJobError: State<String?>): String? = printJobError.value
private fun isPrintJobAuthErrorValue(isPrintJobAuthError: State<Boolean>): Boolean = isPrintJobAuthError.value
private fun isPrintJobLoadingValue(isPrintJobLoading: State<Boolean>): Boolean = isPrintJobLoading.value
private fun uploadProgressValue(uploadProgress: State<UploadProgressState>): UploadProgressState = uploadProgress.value
private fun currentDocValue(currentDoc: State<UploadedDocument?>): UploadedDocument? = currentDoc.value
private fun printModeValue(printMode: State<PrintMode>): PrintMode = printMode.value
private fun paperSizeValue(paperSize: State<PaperSize>): PaperSize = paperSize.value
private fun sidesValue(sides: State<Sides>): Sides = sides.value
private fun copiesValue(copies: State<Int>): Int = copies.value
private fun priceSummaryValue(priceSummary: State<PriceCalculationResponse?>): PriceCalculationResponse? = priceSummary.value
private fun kioskConnectDataValue(kioskConnectData: State<KioskConnectData?>): KioskConnectData? = kioskConnectData.value


/**
 * Not a suspend function. It starts the prompt and returns without waiting for the result.
 */
internal fun biometricUnlockEffect(
    activity: MainActivity,
    isAppLocked: MutableState<Boolean>,
    isAuthenticating: MutableState<Boolean>,
) {
    // Prompts only when locked and no prompt is open. An unlock that changes the key back to false
    // does nothing here.
    if (isAppLocked.value && !isAuthenticating.value) {
        activity.triggerBiometricUnlock(
            isAuthenticatingState = isAuthenticating,
            isAppLockedState = isAppLocked,
        )
    }
}

fun MainActivity.checkAppLockForUser(sessionManager: SessionManager, currentUser: State<User?>) {
    sessionManager.isAppLockEnabledForUser(currentUser.value?.id)
}

/**
 * Called from a LaunchedEffect keyed on Unit, once per composition of the content.
 */
fun MainActivity.checkSessionOnStartup(viewModel: PrintBeeViewModel) {
    viewModel.checkSessionOnStartup()
}

/**
 * Called from the recharge route's LaunchedEffect on each entry into that route.
 */
fun MainActivity.fetchRechargeOffers(viewModel: PrintBeeViewModel) {
    viewModel.fetchRechargeOffers()
}

/**
 * Result for a DisposableEffect that removes the [androidx.lifecycle.LifecycleEventObserver]
 * from [lifecycleOwner]'s lifecycle when the effect is disposed.
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Disposing removes only this observer and leaves any others on the same lifecycle in place.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}

/**
 * An extension on MainActivity so it can read lastInteractionTime, which the touch and key hooks
 * keep updating. Worked example: last interaction at 10,000 ms of elapsed time, and a tick at
 * 70,500 gives 60,500, so the app locks. Because it checks once a second, the lock can come up to
 * a second after the minute passes.
 */
suspend fun MainActivity.monitorAppLock(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    currentUser: State<User?>,
    isAppLocked: MutableState<Boolean>,
    isAuthenticating: MutableState<Boolean>
) {
    // The user and the setting are read once at the start. The calling effect is keyed on both, so
    // a change starts a new run.
    val userId = currentUser.value?.id
    // If App Lock is off, or there is no user, the function returns at once and no loop runs.
    if (!userId.isNullOrBlank() && sessionManager.isAppLockEnabledForUser(userId)) {
        // delay also throws when the scope is cancelled, so the loop ends at its next wait even
        // before this check sees the inactive scope.
        while (scope.isActive) {
            // Sleeps a second between checks, so the loop costs one wake-up per second while App
            // Lock is on.
            delay(1000L)
            // Skipped while already locked or while a prompt is open. Otherwise a lock could fire
            // in the middle of an unlock.
            if (!isAppLocked.value && !isAuthenticating.value) {
                val now = SystemClock.elapsedRealtime()
                // Lock after one minute without interaction
                if (now - lastInteractionTime >= 60000L) {
                    // Starts the biometric effect and shows the lock overlay.
                    isAppLocked.value = true
                }
            }
        }
    }
}

/**
 * Result for a DisposableEffect that removes the [androidx.lifecycle.LifecycleEventObserver]
 * from the process [LifecycleOwner] when the effect is disposed.
 */
internal class ProcessLifecycleObserverDisposable(
    private val processOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer from the process lifecycle, which outlives this activity.
     */
    override fun dispose() = processOwner.lifecycle.removeObserver(lifecycleObserver)
}

/**
 * Shows the message as a toast through the activity, then clears it.
 */
fun MainActivity.showUiMessage(viewModel: PrintBeeViewModel, uiMessage: State<UiMessage?>) {
    // Does nothing for a null value, including the null written by clearUiMessage.
    uiMessage.value?.let { msg ->
        Toast.makeText(this, msg.text, Toast.LENGTH_SHORT).show()
        // Clearing after the toast makes the keyed effect run again with null, so the same message
        // is not shown twice.
        viewModel.clearUiMessage()
    }
}
