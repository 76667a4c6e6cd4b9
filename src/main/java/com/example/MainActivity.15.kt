package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.example.data.model.KioskConnectData
import com.example.data.model.KioskInfo
import com.example.data.model.PrintJob
import com.example.ui.navigation.Screen
import com.example.ui.screens.info.TermsAndPrivacyScreen
import com.example.ui.screens.kiosk.KioskConnectedScreen
import com.example.ui.screens.kiosk.KioskQrScannerScreen
import com.example.ui.screens.kiosk.PrintWithCodeScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage

class MainActivity : FragmentActivity() {

    @Composable
    private fun TermsAndPrivacyContent(navController: NavHostController) {
        TermsAndPrivacyScreen(1, onBackClick = { navController.popBackStack() })
    }

    @Composable
    private fun KioskQrScannerContent(
        viewModel: PrintBeeViewModel,
        navController: NavHostController,
        isLoadingState: State<Boolean>,
        uiMessageState: State<UiMessage>
    ) {
        // Reading .value here makes this composable recompose when loading changes.
        val isLoading = isLoadingState.value
        // Only UiMessage.Error yields text; any other message gives null, so no error is shown.
        val errorText = (uiMessageState.value as? UiMessage.Error)?.text

        // On success, tokens returned by connectKiosk take precedence; the scanned QR is the
        // fallback, and a null reservation becomes "".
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

    // Makes a navigation argument string-typed
    private fun NavArgumentBuilder.stringArgument() {
        type = NavType.StringType
    }

    @Composable
    private fun KioskConnectedContent(
        navController: NavHostController,
        kioskConnectDataState: State<KioskConnectData?>,
        backStackEntry: NavBackStackEntry
    ) {
        // Missing arguments become "", so later code gets a string, never null.
        val argQr = backStackEntry.arguments?.getString("qrToken") ?: ""
        // "none" stands for a missing reservation token
        val argRes = backStackEntry.arguments?.getString("reservationToken")?.takeIf { it != "none" } ?: ""

        val kioskConnectData = kioskConnectDataState.value
        // Tokens from the connect state win over the route arguments; a null or blank state token
        // falls back to the argument, so state qrToken "" with argument "Q1" gives "Q1".
        val activeQr = kioskConnectData?.qrToken?.takeIf { it.isNotBlank() } ?: argQr
        val activeReservation = kioskConnectData?.reservationToken?.takeIf { it.isNotBlank() } ?: argRes
        // Without connect data, this fixed kiosk is shown, so the screen never gets a null kiosk.
        val connectedKiosk = kioskConnectData?.effectiveKiosk ?: KioskInfo(
            kioskCode = "KIOSK-001",
            title = "PrintBee — Demo Site",
            address = "100 Example Road, Sample City"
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
        uiMessageState: State<UiMessage>,
        backStackEntry: NavBackStackEntry
    ) {
        // Same token resolution as KioskConnectedContent, including the "none" marker; change both
        // together.
        val argQr = backStackEntry.arguments?.getString("qrToken") ?: ""
        val argRes = backStackEntry.arguments?.getString("reservationToken")?.takeIf { it != "none" } ?: ""

        val kioskConnectData = kioskConnectDataState.value
        val activeQr = kioskConnectData?.qrToken?.takeIf { it.isNotBlank() } ?: argQr
        val activeReservation = kioskConnectData?.reservationToken?.takeIf { it.isNotBlank() } ?: argRes

        // The callbacks capture activeQr and activeReservation as of this composition; a state
        // change recomposes and rebuilds them.
        PrintWithCodeScreen(
            printJobs = printJobsState.value,
            isSubmitting = isLoadingState.value,
            errorMessage = (uiMessageState.value as? UiMessage.Error)?.text,
            onSubmitCode = { code -> printWithCode(viewModel, activeQr, activeReservation, navController, code) },
            onJobSelect = { job -> printJobSelected(viewModel, activeQr, activeReservation, navController, job) },
            onBackClick = { navigateBackFromPrintWithCode(navController) }
        )
    }
}
