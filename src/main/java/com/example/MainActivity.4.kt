package com.example

import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.example.data.session.SessionManager
import com.example.ui.navigation.Screen
import com.example.ui.viewmodel.PrintBeeViewModel

class MainActivity : FragmentActivity() {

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
        sessionState: State<Any?>,
        sessionManager: SessionManager,
        deepLinkIntent: State<Intent?>,
        viewModel: PrintBeeViewModel,
        isLoading: State<Boolean>,
        uiMessage: State<String?>,
        regStep: State<Int>,
        regName: State<String>,
        regMobile: State<String>,
        regEmail: State<String>,
        emailCooldownSec: State<Int>,
        whatsappCooldownSec: State<Int>,
        currentUser: State<com.example.data.model.User?>,
        wallet: State<WalletEntity?>,
        printJobs: State<List<com.example.data.model.PrintJob>>,
        activeJob: State<com.example.data.model.PrintJob?>,
        currentDoc: State<com.example.data.model.PrintJob?>,
        uploadProgress: State<Int>,
        printMode: State<Int>,
        paperSize: State<Int>,
        sides: State<Int>,
        copies: State<Int>,
        priceSummary: State<PriceSummary?>,
        isPrintJobLoading: State<Boolean>,
        printJobError: State<String?>,
        isPrintJobAuthError: State<Boolean>,
        transactions: State<List<WalletTransaction>>,
        walletError: State<String?>,
        rechargeOffers: State<List<com.example.data.model.RechargeOffer>>,
        collegeStep: State<Int>,
        collegeEnrollment: State<String>,
        collegeEmail: State<String>,
        collegeOtp: State<String>,
        appTheme: State<Int>,
        isAppLockEnabled: State<Boolean>,
        kioskConnectData: State<com.example.data.model.KioskConnectDetails?>,
        isAuthenticating: MutableState<Boolean>,
        isAppLocked: MutableState<Boolean>,
        paddingValues: PaddingValues
    ) {
        // Only State holders are passed down and none is read here, so a change in any value does
        // not recompose this function through these reads. isAuthenticating and isAppLocked are
        // handed over as MutableState, which leaves them writable by the graph. fillMaxSize comes
        // before padding, so the scaffold insets are taken out of the full size rather than added
        // to it.
        NavHost(
            navController = navController,
            startDestination = Screen.Splash.route,
            modifier = Modifier.fillMaxSize().padding(paddingValues)
        ) {
            // Arguments are positional, so their order must match buildNavGraph's parameter list,
            // which differs from this function's own: isAppLockEnabled comes before appTheme, and
            // kioskConnectData comes last. Several neighbours share a type, such as regName,
            // regMobile and regEmail (all State<String>), so swapping them still compiles but
            // silently routes the wrong value.
            buildNavGraph(
                sessionManager,
                viewModel,
                navController,
                sessionState,
                deepLinkIntent,
                isLoading,
                uiMessage,
                regStep,
                regName,
                regMobile,
                regEmail,
                emailCooldownSec,
                whatsappCooldownSec,
                currentUser,
                wallet,
                printJobs,
                activeJob,
                currentDoc,
                uploadProgress,
                printMode,
                paperSize,
                sides,
                copies,
                priceSummary,
                isPrintJobLoading,
                printJobError,
                isPrintJobAuthError,
                transactions,
                walletError,
                rechargeOffers,
                collegeStep,
                collegeEnrollment,
                collegeEmail,
                collegeOtp,
                isAppLockEnabled,
                appTheme,
                isAuthenticating,
                isAppLocked,
                kioskConnectData
            )
        }
    }
}
