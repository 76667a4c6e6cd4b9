package com.example

import android.widget.Toast
import androidx.compose.runtime.State
import com.example.ui.viewmodel.PrintBeeViewModel
import com.example.ui.viewmodel.UiMessage

fun MainActivity.showUiMessage(viewModel: PrintBeeViewModel, uiMessage: State<UiMessage?>) {
    // Clearing after display keeps the same message from showing again on the next call.
    uiMessage.value?.let { msg ->
        Toast.makeText(this, msg.text, Toast.LENGTH_SHORT).show()
        viewModel.clearUiMessage()
    }
}
