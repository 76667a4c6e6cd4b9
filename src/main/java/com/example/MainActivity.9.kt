package com.example

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.model.PaperSize
import com.example.data.model.PriceCalculationResponse
import com.example.data.model.PrintMode
import com.example.data.model.Sides
import com.example.ui.navigation.Screen
import com.example.ui.screens.print.PrintOptionsScreen
import com.example.ui.screens.upload.UploadScreen
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage
import com.example.ui.viewmodel.UploadProgressState
import com.example.ui.viewmodel.UploadedDocument

// Screen routes for the main tabs, the upload and print-options route contents,
// and their callbacks.
// Members used here but declared elsewhere in the class:
//   private fun isLoadingValue(isLoading: State<Boolean>): Boolean
//   private fun uploadProgressValue(uploadProgress: State<UploadProgressState>): UploadProgressState
//   private fun currentDocValue(currentDoc: State<UploadedDocument?>): UploadedDocument?
//   private fun printModeValue(printMode: State<PrintMode>): PrintMode
//   private fun paperSizeValue(paperSize: State<PaperSize>): PaperSize
//   private fun sidesValue(sides: State<Sides>): Sides
//   private fun copiesValue(copies: State<Int>): Int
//   private fun priceSummaryValue(priceSummary: State<PriceCalculationResponse?>): PriceCalculationResponse?
//   internal fun uiMessageValue(uiMessage: State<UiMessage?>): UiMessage?
//   private fun navigateToTabRoute(navController: NavHostController, route: String)
class MainActivity : FragmentActivity() {

    // --------------------------------------------------------------------------
    // Navigation routes
    // --------------------------------------------------------------------------

    private fun openMyPrints(navController: NavHostController) {
        // The tab destinations (My Prints, Wallet, Profile) all go through navigateToTabRoute. The
        // non-tab screens below use plain navigate instead.
        navigateToTabRoute(navController, Screen.MyPrints.route)
    }

    private fun openPrintCode(navController: NavHostController) {
        // A plain navigate pushes a new back stack entry, so Back returns to the screen that
        // opened Print Code. The same holds for the kiosk QR scanner.
        navController.navigate(Screen.PrintCode.route)
    }

    private fun openWallet(navController: NavHostController) {
        navigateToTabRoute(navController, Screen.Wallet.route)
    }

    private fun openCollegeBonus(
        viewModel: PrintBeeViewModel,
        navController: NavHostController
    ) {
        // The reset runs before navigating, so the College Bonus screen starts from the reset flow
        // state rather than whatever an earlier visit left behind.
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
        // Only a UiMessage.Error reaches the screen as errorMsg. Other message kinds, or no
        // message at all, give null, so the upload screen never shows a non-error message as an
        // error.
        UploadScreen(
            currentDoc = currentDocValue(currentDocState),
            isLoading = isLoadingValue(isLoadingState),
            errorMsg = uiMessageValue(uiMessageState)
                .takeIf { it is UiMessage.Error }
                ?.let { it as UiMessage.Error }
                ?.text,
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

    /**
     * Review Order sits on top of this entry, so Back from review returns here.
     */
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
        // Every option value is read from its State on each recomposition. The update callbacks
        // only forward one named field to the view model, so the screen shows a new choice once
        // the matching State changes.
        PrintOptionsScreen(
            currentDoc = currentDocValue(currentDocState),
            printMode = printModeValue(printModeState),
            paperSize = paperSizeValue(paperSizeState),
            sides = sidesValue(sidesState),
            copies = copiesValue(copiesState),
            priceSummary = priceSummaryValue(priceSummaryState),
            onUpdateMode = { viewModel.updatePrintConfig(printMode = it) },
            onUpdatePaper = { viewModel.updatePrintConfig(paperSize = it) },
            onUpdateSides = { viewModel.updatePrintConfig(sides = it) },
            onUpdateCopies = { viewModel.updatePrintConfig(copies = it) },
            onProceedToReview = {
                navController.navigate(Screen.ReviewOrder.route)
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
