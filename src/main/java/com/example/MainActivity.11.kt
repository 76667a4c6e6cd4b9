package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.NavType
import com.example.data.model.PrintJob
import com.example.ui.navigation.Screen
import com.example.ui.screens.payment.PaymentSuccessScreen
import com.example.ui.screens.print.PrintCodeScreen
import com.example.ui.viewmodel.PrintBeeViewModel

// This file shows part of the MainActivity class: helpers for navigation options and
// the payment success, print code and tab navigation destinations.
// Members used here, declared in other parts:
//   private fun printJobsValue(printJobs: State<out List<PrintJob>>): List<PrintJob>
//   private fun activeJobValue(activeJob: State<PrintJob?>): PrintJob?
//   private fun printJobErrorValue(printJobError: State<String?>): String?
//   private fun isPrintJobAuthErrorValue(isPrintJobAuthError: State<Boolean>): Boolean
//   private fun isPrintJobLoadingValue(isPrintJobLoading: State<Boolean>): Boolean
class MainActivity : FragmentActivity() {

    private fun NavOptionsBuilder.popToHome() {
        popUpTo(Screen.Home.route)
    }

    private fun NavHostController.popBack() {
        popBackStack()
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
        val code = backStackEntry.arguments?.getString("code") ?: ""
        // Amount travels as a Float argument, so widening keeps Float precision: 12.3f reads as
        // about 12.300000190734863. A missing key already reads as 0; the fallback covers only a
        // null bundle.
        val amount = backStackEntry.arguments?.getFloat("amount")?.toDouble() ?: 0.0
        // Start printing pops back to Home but keeps it, so back from the print code screen lands
        // on Home, not this screen. Back home pops Home too, leaving a single fresh Home.
        PaymentSuccessScreen(
            orderCode = code,
            amount = amount,
            onStartPrinting = { navController.navigate(Screen.PrintCode.route) { popUpTo(Screen.Home.route) } },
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
        // Values are read during composition, so a change in any State recomposes the screen.
        val activeJob = activeJobValue(activeJobState)
        val jobs = printJobsValue(printJobsState)
        val isLoading = isPrintJobLoadingValue(isPrintJobLoadingState)
        val error = printJobErrorValue(printJobErrorState)
        val isAuthError = isPrintJobAuthErrorValue(isPrintJobAuthErrorState)
        PrintCodeScreen(
            activeJob = activeJob,
            printJobs = jobs,
            isLoading = isLoading,
            error = error,
            isAuthError = isAuthError,
            onRetry = { viewModel.fetchActivePrintJob() },
            onBrowseModels = { navController.navigate(Screen.Upload.route) },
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
     * Switching to the tab already shown is skipped, so reselecting a tab neither rebuilds it nor
     * clears its saved state.
     */
    private fun NavHostController.navigateToTabRoute(route: String) {
        val currentRoute = currentDestination?.route
        if (currentRoute == route) {
            return
        }

        navigate(route) {
            // Popping to the graph start keeps one tab history on the stack, and saveState keeps
            // the state of the popped tab for restoreState to bring back later.
            popUpTo(graph.startDestinationId) {
                saveState = true
            }
            // launchSingleTop stops a second copy of the same tab being stacked.
            launchSingleTop = true
            restoreState = true
        }
    }
}
