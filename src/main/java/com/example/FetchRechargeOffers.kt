package com.example

import com.example.ui.viewmodel.PrintBeeViewModel

/**
 * Thin wrapper that passes fetching recharge offers to the view model.
 */
fun MainActivity.fetchRechargeOffers(viewModel: PrintBeeViewModel) {
    viewModel.fetchRechargeOffers()
}
