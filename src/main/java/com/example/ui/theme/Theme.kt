/*
 * Builds a light and a dark Material 3 colour scheme and chooses one on each call to
 * PrintBeeTheme. PrintBeeTheme turns the SessionManager.AppTheme setting into a dark flag, sets
 * the shared isDarkPalette flag, and then wraps the content in MaterialTheme with the default type
 * scale. MyApplicationTheme passes a plain dark flag straight through.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.data.session.SessionManager

/**
 * Material 3's default type scale.
 */
private val typography = Typography()

/**
 * Material roles not named here keep the defaults from lightColorScheme.
 */
private val PrintBeeLightColorScheme = lightColorScheme(
    primary = printBeePrimary,
    onPrimary = textOnPrimary,
    primaryContainer = printBeePrimaryLight,
    onPrimaryContainer = printBeePrimaryDark,
    secondary = printBeeGold,
    onSecondary = textPrimary,
    secondaryContainer = printBeeGoldLight,
    onSecondaryContainer = printBeeGoldDark,
    tertiary = printBeeCyan,
    background = surfaceBackground,
    onBackground = textPrimary,
    surface = surfaceWhite,
    onSurface = textPrimary,
    surfaceVariant = surfaceHover,
    onSurfaceVariant = textSecondary,
    error = statusError,
    onError = textOnPrimary,
    errorContainer = statusErrorLight,
    outline = surfaceBorder
)

/**
 * This scheme sets fewer roles than the light one, so tertiary, the secondary container and the
 * error roles keep the defaults from darkColorScheme.
 */
private val PrintBeeDarkColorScheme = darkColorScheme(
    primary = darkPrimary,
    onPrimary = Color(0xFF0F172A),
    primaryContainer = Color(0xFF0284C7),
    onPrimaryContainer = Color.White,
    secondary = printBeeGold,
    onSecondary = darkTextPrimary,
    background = darkBackground,
    onBackground = darkTextPrimary,
    surface = darkSurface,
    onSurface = darkTextPrimary,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = darkTextSecondary,
    outline = darkBorder
)

@Composable
fun PrintBeeTheme(
    appTheme: SessionManager.AppTheme = SessionManager.AppTheme.LIGHT,
    darkTheme: Boolean = when (appTheme) {
        // A darkTheme value passed by the caller overrides appTheme. Otherwise DARK gives true,
        // SYSTEM follows the device setting each time this composes, and LIGHT gives false.
        SessionManager.AppTheme.DARK -> true
        SessionManager.AppTheme.SYSTEM -> isSystemInDarkTheme()
        else -> false
    },
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) PrintBeeDarkColorScheme else PrintBeeLightColorScheme
    // The fixed surface and text colours of Color.kt follow the same choice. Set before the
    // content is composed, so the content reads the chosen palette.
    isDarkPalette = darkTheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography,
        content = content
    )
}

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // Because darkTheme is always passed here, the appTheme default has no effect on the result.
    PrintBeeTheme(darkTheme = darkTheme, content = content)
}
