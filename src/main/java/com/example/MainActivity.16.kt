package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.model.KioskConnectData
import com.example.data.model.KioskInfo
import com.example.data.model.PrintJob
import com.example.ui.navigation.Screen
import com.example.ui.screens.kiosk.ConfirmKioskPrintScreen
import com.example.ui.screens.kiosk.KioskPrintStatusScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage

class MainActivity : FragmentActivity() {

    private fun beginKioskFromQr(
        vm: PrintBeeViewModel,
        qrToken: String,
        rToken: String,
        navController: NavHostController,
        printCode: String
    ) {
        // The claim runs only after beginCodeKiosk calls back, and navigation waits for the claim
        // result.
        vm.beginCodeKiosk(qrToken, rToken) {
            vm.claimKioskPrint(qrToken, rToken, printCode) { claim ->
                val cToken = claim.claimToken?.takeIf { it.isNotBlank() } ?: "claim_none"
                navController.navigate(
                    Screen.ConfirmKioskPrint.createRoute(qrToken, rToken, printCode, cToken)
                )
            }
        }
    }

    private fun beginKioskFromJob(
        vm: PrintBeeViewModel,
        qrToken: String,
        rToken: String,
        navController: NavHostController,
        job: PrintJob
    ) {
        // The job is selected before the kiosk flow starts, so it is already active when the
        // confirm screen reads activeJob.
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
        val qrToken = backStackEntry.arguments?.getString("qrToken") ?: ""
        val reservationToken =
            backStackEntry.arguments?.getString("reservationToken")?.takeIf { it != "none" }
        val backStackPrintCode =
            backStackEntry.arguments?.getString("printCode") ?: ""
        val rawClaim = backStackEntry.arguments?.getString("claimToken")
        val claimToken = rawClaim?.takeIf { it != "claim_none" } ?: ""

        val job = activeJobOf(activeJob)
        val data = kioskConnectDataOf(kioskConnectData)
        // Fallback kiosk shown when no kiosk connection data is available
        val kiosk = data?.effectiveKiosk ?: KioskInfo(
            kioskId = "KIOSK-001",
            kioskName = "PrintBee — Demo Campus"
        )
        val loading = isLoadingOf(isLoading)
        // Only Error messages are shown. Any other message type yields no error text.
        val error = (uiMessageOf(uiMessage) as? UiMessage.Error)?.text

        // Keyed on claimToken so confirming never sends a token from an earlier route.
        val onConfirm = remember(viewModel, claimToken, navController) {
            {
                viewModel.confirmKioskPrint(claimToken) { confirm ->
                    navController.navigate(
                        Screen.KioskPrintStatus.createRoute(
                            confirm.jobToken ?: claimToken
                        )
                    ) {
                        // Back from the status screen lands on Home, not on the confirm screen.
                        // Home itself stays because the pop is not inclusive.
                        popUpTo(Screen.Home.route)
                    }
                }
            }
        }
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
        // The "claimToken" argument carries the job token from the confirm step, or the claim
        // token if none came back.
        val jobToken =
            backStackEntry.arguments?.getString("claimToken") ?: ""
        val onHome = remember(navController) {
            {
                navController.navigate(Screen.Home.route) {
                    // Inclusive pop replaces the existing Home entry, so Home is never stacked
                    // twice.
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            }
        }
        KioskPrintStatusScreen(jobToken = jobToken, onHome = onHome)
    }

    private fun retryBiometricUnlock(
        isAuthenticating: MutableState<Boolean>,
        isAppLocked: MutableState<Boolean>
    ) {
        triggerBiometricUnlock(isAuthenticating, isAppLocked)
    }
}
