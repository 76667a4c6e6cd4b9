package com.example

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.example.ui.navigation.Routes
import com.example.ui.navigation.appNavGraph
import com.example.ui.theme.PrintBeeTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

class MainActivity : FragmentActivity() {
    /**
     * elapsedRealtime is monotonic, so changes to the wall clock do not affect idle measurements.
     */
    var lastInteractionTime: Long = SystemClock.elapsedRealtime()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Set before dispatch, so the time is updated even if a child consumes the event.
        lastInteractionTime = SystemClock.elapsedRealtime()
        return super.dispatchTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        lastInteractionTime = SystemClock.elapsedRealtime()
        return super.dispatchKeyEvent(event)
    }

    private val pendingDeepLinkIntent = MutableStateFlow<Intent?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the activity intent means later reads of intent return this one, not the launch
        // intent.
        setIntent(intent)
        pendingDeepLinkIntent.value = intent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Assign initial intent to flow
        pendingDeepLinkIntent.value = intent
        
        val cookieJar = com.example.data.session.PersistentCookieJar(applicationContext)
        val sessionManager = com.example.data.session.SessionManager(applicationContext)
        val apiClient = com.example.data.network.ApiClient(applicationContext, sessionManager, cookieJar)
        val repository = com.example.data.repository.PrintBeeRepository(apiClient, sessionManager)
        val viewModel = com.example.ui.viewmodel.PrintBeeViewModel(repository, sessionManager)

        setContent {
            val themeStr by viewModel.appTheme.collectAsStateWithLifecycle()
            PrintBeeTheme(themeStr) {
                // Handle Deep Link Callback as side effects
                if (sessionManager.isLoginMethodAppCallback()) {
                    var lastProcessedIntent by remember { mutableStateOf<String?>(null) }
                    
                    LaunchedEffect(Unit) {
                        pendingDeepLinkIntent.collect { pending ->
                            val data = pending?.data
                            if (data != null) {
                                val intentId = "${data.scheme}:${data.host}:${data.path}:${data.query}"
                                if (lastProcessedIntent != intentId) {
                                    lastProcessedIntent = intentId
                                    
                                    // Only the mm scheme with one of these hosts, or a link
                                    // containing auth/callback, is passed to the callback handler.
                                    // Any other link is still recorded as processed.
                                    val isDeepLink = data.scheme == "mm" && 
                                                    (data.host == "auth" || data.host == "payment" || data.host == "oauth-callback" || data.toString().contains("auth/callback"))
                                    
                                    if (isDeepLink) {
                                        // Up to three attempts, stopping at the first non-null
                                        // success. Each failure is followed by a one-second delay,
                                        // including the third, so this can take about three
                                        // seconds.
                                        for (attempt in 1..3) {
                                            val result = viewModel.handleOAuthCallback(data)
                                            if (result?.getOrNull() != null) {
                                                break;
                                            }
                                            kotlinx.coroutines.delay(1000)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                val bottomNavController = rememberNavController()
                var demoMode by remember { mutableStateOf(sessionManager.isDemoMode()) }
                // The token is read only during composition. A login without demo mode does not
                // change the start destination by itself.
                val storedToken = demoMode || sessionManager.getSessionToken() != null
                val startDestination = if (storedToken) Routes.MAIN else Routes.AUTH

                LaunchedEffect(Unit) {
                    viewModel.authEvent.collectLatest { event ->
                        if (event == com.example.ui.viewmodel.PrintBeeViewModel.AuthEvent.DEMO_MODE_STARTED) {
                            demoMode = true
                        }
                    }
                }

                // demoMode is the only state here that triggers recomposition. Keying on it
                // rebuilds the NavHost so the recomputed start destination takes effect.
                key(demoMode) {
                    NavHost(
                        navController = bottomNavController,
                        startDestination = startDestination
                    ) {
                        appNavGraph(bottomNavController, viewModel)
                    }
                }
            }
        }
    }
}
