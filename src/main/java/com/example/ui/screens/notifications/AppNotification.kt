/*
 * Holds one notification's display data: texts, icon and colours, an unread flag that defaults to
 * false, and an optional route that defaults to null.
 */
package com.example.ui.screens.notifications

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class AppNotification(
    val id: String,
    val title: String,
    val message: String,
    val statusLabel: String,
    val icon: ImageVector,
    val iconBg: Color,
    val iconTint: Color,
    val isUnread: Boolean = false,
    val ctaRoute: String? = null
)
