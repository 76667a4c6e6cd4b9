package com.example.ui.screens.kiosk

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.textPrimary

/**
 * Top-level val, so one lambda instance is reused across recompositions.
 */
private val confirmKioskTitle: @Composable () -> Unit =
    { Text("Confirm Kiosk Printing", fontWeight = FontWeight.Bold, fontSize = 18.sp) }

/**
 * AutoMirrored flips the arrow in right-to-left layouts; "Back" is the accessibility description.
 */
private val kioskBackIcon: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary) }

/**
 * Fixed green rather than a theme color, so it ignores theme changes.
 */
private val onlineStatusText: @Composable () -> Unit =
    { Text("ONLINE", color = Color(0xFF15803D), fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)) }
