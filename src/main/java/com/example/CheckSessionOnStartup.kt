package com.example

import com.example.ui.viewmodel.PrintBeeViewModel

/**
 * Thin wrapper that passes the startup session check to the view model.
 */
fun MainActivity.checkSessionOnStartup(viewModel: PrintBeeViewModel) {
    viewModel.checkSessionOnStartup()
}
