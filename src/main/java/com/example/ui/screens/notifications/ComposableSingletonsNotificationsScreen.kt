/*
 * Holds composable lambdas for the notifications screen as vals of one object, so each is built
 * once and the same instance is reused on every use.
 */
package com.example.ui.screens.notifications

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.ui.theme.textPrimary

internal object ComposableSingletonsNotificationsScreen {
    /**
     * Renders nothing, for slots that require a lambda but should stay empty.
     */
    val emptyContent: @Composable () -> Unit = {}

    val title: @Composable () -> Unit = {
        Text(
            "Notifications",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            tint = textPrimary
        )
    }
}
