/*
 * Defines the app's colours as Compose Color values written in ARGB hex. Brand, status and splash
 * colours are fixed. The surface and text colours are getters that pick either a light value or
 * one of the Dark constants by reading isDarkPalette on each access. Because isDarkPalette is
 * backed by Compose state, any composable that reads one of those getters recomposes when the flag
 * changes.
 */
package com.example.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * True while the dark theme is shown; PrintBeeTheme sets it from the theme the user picked. The
 * surface and text colours below read it, so the screens drawn with them follow the theme.
 */
internal var isDarkPalette by mutableStateOf(false)

val PrintBeePrimary = Color(0xFF0284C7)

val PrintBeePrimaryDark = Color(0xFF0369A1)

val PrintBeePrimaryLight = Color(0xFFE0F2FE)

val PrintBeeGold = Color(0xFFF59E0B)

val PrintBeeGoldDark = Color(0xFFD97706)

val PrintBeeGoldLight = Color(0xFFFEF3C7)

val PrintBeeMagenta = Color(0xFFE11D48)

val PrintBeeYellow = Color(0xFFEAB308)

val PrintBeeCyan = Color(0xFF06B6D4)

/**
 * A stored val would take the light colour once at startup and never switch, so this is a getter.
 * In dark mode both the white surface and the card map to DarkSurface.
 */
val SurfaceWhite: Color get() = if (isDarkPalette) DarkSurface else Color(0xFFFFFFFF)

val SurfaceBackground: Color get() = if (isDarkPalette) DarkBackground else Color(0xFFF8FAFC)

val SurfaceCard: Color get() = if (isDarkPalette) DarkSurface else Color(0xFFFFFFFF)

val SurfaceBorder: Color get() = if (isDarkPalette) DarkBorder else Color(0xFFE2E8F0)

/**
 * Hover maps to DarkSurfaceVariant, which is lighter than DarkSurface, so a hovered row stays
 * visible on a dark card.
 */
val SurfaceHover: Color get() = if (isDarkPalette) DarkSurfaceVariant else Color(0xFFF1F5F9)

val TextPrimary: Color get() = if (isDarkPalette) DarkTextPrimary else Color(0xFF0F172A)

val TextSecondary: Color get() = if (isDarkPalette) DarkTextSecondary else Color(0xFF475569)

/**
 * TextMuted has the same value in both palettes, and it equals DarkTextSecondary.
 */
val TextMuted = Color(0xFF94A3B8)

val TextOnPrimary = Color(0xFFFFFFFF)

val StatusSuccess = Color(0xFF10B981)

val StatusSuccessDark = Color(0xFF15803D)

val StatusSuccessLight = Color(0xFFD1FAE5)

/**
 * These have the same values as PrintBeeGold and PrintBeeGoldLight but are separate constants, so
 * changing one pair leaves the other unchanged.
 */
val StatusWarning = Color(0xFFF59E0B)

val StatusWarningLight = Color(0xFFFEF3C7)

val StatusError = Color(0xFFEF4444)

val StatusErrorLight = Color(0xFFFEE2E2)

val StatusInfo = Color(0xFF3B82F6)

val SplashDarkBackground = Color(0xFF0B0E14)

val SplashDarkSurface = Color(0xFF131823)

val SplashSpinnerCyan = Color(0xFF00D2FF)

val SplashTextMuted = Color(0xFF8E9BAE)

/**
 * The getters above can use these although they are declared later, because a getter runs only
 * when it is read, after this file's properties have been set.
 */
val DarkBackground = Color(0xFF0B1220)

val DarkSurface = Color(0xFF111C2E)

val DarkSurfaceVariant = Color(0xFF1E293B)

val DarkBorder = Color(0xFF334155)

val DarkPrimary = Color(0xFF38BDF8)

val DarkTextPrimary = Color(0xFFF8FAFC)

val DarkTextSecondary = Color(0xFF94A3B8)
