package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import com.example.data.model.RechargeOffer
import com.example.data.model.User
import com.example.data.model.Wallet
import com.example.data.model.WalletTransaction
import com.example.ui.navigation.Screen
import com.example.ui.screens.print.MyPrintsScreen
import com.example.ui.screens.wallet.RechargeWalletScreen
import com.example.ui.screens.wallet.WalletScreen
import com.example.ui.viewmodel.PrintBeeViewModel

class MainActivity : FragmentActivity() {

    /**
     * Tab switches here go through navigateToTabRouteFromPrints, not navigateToTabRoute.
     */
    @Composable
    private fun AnimatedContentScope.printsRoute(
        viewModel: PrintBeeViewModel,
        navController: androidx.navigation.NavHostController,
        printJobsState: State<List<com.example.data.model.PrintJob>>,
        backStackEntry: androidx.navigation.NavBackStackEntry
    ) {
            val printJobs = printJobsValue(printJobsState)
            // The tapped job is made active before navigating to the print code route.
            MyPrintsScreen(
                printJobs = printJobs,
                onPrintJobClick = { job ->
                    viewModel.selectActiveJob(job)
                    navController.navigate(Screen.PrintCode.route)
                },
                onUploadClick = { navigateToTabRouteFromPrints(navController, Screen.Home.route) }
            ,
                onNavigateToTab = { tab ->
                    navigateToTabRouteFromPrints(navController, tab.route)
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
            val wallet = walletValue(walletState)
            val user = currentUserValue(currentUserState)
            val transactions = transactionsValue(transactionsState)
            val error = walletErrorValue(walletErrorState)
            // The college bonus flow is reset before each visit to its screen.
            WalletScreen(
                wallet = wallet,
                currentUser = user,
                recentTransactions = transactions,
                errorMessage = error,
                onRechargeNowClick = { navController.navigate(Screen.RechargeWallet.route) },
                onCollegeBonusClick = {
                    viewModel.resetCollegeBonusFlow()
                    navController.navigate(Screen.CollegeBonus.route)
                },
                onViewTransactionsClick = { navController.navigate(Screen.TransactionHistory.route) },
                onUploadClick = { navigateToTabRoute(navController, Screen.Home.route) }
            ,
                onNavigateToTab = { tab ->
                    navigateToTabRoute(navController, tab.route)
                }
                    ,
                onRefresh = { viewModel.refreshDashboard() }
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
            // Keyed on Unit, so offers load once each time this route enters composition, not on
            // every recomposition.
            androidx.compose.runtime.LaunchedEffect(Unit) {
                viewModel.loadRechargeOffers()
            }
            val rechargeOffers = rechargeOffersValue(rechargeOffersState)
            val isLoading = isLoadingValue(isLoadingState)
            // Only the amount and offer id go to the view model; the order it returns is handled
            // against this activity.
            RechargeWalletScreen(
                offers = rechargeOffers,
                isLoading = isLoading,
                onRechargeClick = { amount, bonus, offerId ->
                    viewModel.initiateCashfreeRecharge(amount, offerId) { order ->
                        handleCashfreeOrder(this@MainActivity, order)
                    }
                },
                onBackClick = { rechargeScreenBack(navController) }
            )
    }

    // Switches to a bottom-tab route, keeping one copy on the back stack and restoring its saved state.
    private fun navigateToTabRoute(navController: androidx.navigation.NavHostController, route: String) {
        // Tapping the tab already shown does nothing, so the pop-and-restore below never runs for
        // it.
        if (navController.currentDestination?.route == route) return
        navController.navigate(route) {
            // Popping to the start destination keeps tab switches from piling up entries, and
            // saveState keeps the popped tabs' state for later.
            popUpTo(navController.graph.startDestinationId) { saveState = true }
            // Stops a second copy of the route being pushed when it is already on top.
            launchSingleTop = true
            // Brings back any state saved for this route by an earlier saveState pop.
            restoreState = true
        }
    }
}
