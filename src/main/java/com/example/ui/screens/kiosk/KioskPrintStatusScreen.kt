package com.example.ui.screens.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.surfaceWhite

private val printStatusTitle: @Composable () -> Unit =
    { Text("Print Status", fontWeight = FontWeight.Bold, fontSize = 18.sp) }

/**
 * Only the container color is overridden; the other colors come from TopAppBarDefaults.
 */
private val kioskPrintStatusTopAppBar: @Composable () -> Unit =
    { TopAppBar(title = printStatusTitle, colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceWhite)) }

/**
 * RowScope receiver, so it fits only Row-scoped slots such as button content. The icon has no
 * description, leaving the text as the spoken label.
 */
private val backToDashboardContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Home, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Back to Dashboard", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color.White)
}
