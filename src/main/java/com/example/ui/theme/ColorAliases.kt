package com.example.ui.theme

// The screens import the colours of Color.kt under lower-camel names as well; each one here is
// the colour of the same name in Color.kt. They stand in a file of their own, since in one file
// both spellings would compile to the same getter.
val printBeePrimary = PrintBeePrimary
val printBeePrimaryDark = PrintBeePrimaryDark
val printBeePrimaryLight = PrintBeePrimaryLight
val printBeeGold = PrintBeeGold
val printBeeGoldDark = PrintBeeGoldDark
val printBeeGoldLight = PrintBeeGoldLight
val printBeeMagenta = PrintBeeMagenta
val printBeeYellow = PrintBeeYellow
val printBeeCyan = PrintBeeCyan
val surfaceWhite = SurfaceWhite
val surfaceBackground = SurfaceBackground
val surfaceCard = SurfaceCard
val surfaceBorder = SurfaceBorder
val surfaceHover = SurfaceHover
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
val textOnPrimary = TextOnPrimary
val statusSuccess = StatusSuccess
val statusSuccessDark = StatusSuccessDark
val statusSuccessLight = StatusSuccessLight
val statusWarning = StatusWarning
val statusWarningLight = StatusWarningLight
val statusError = StatusError
val statusErrorLight = StatusErrorLight
val statusInfo = StatusInfo
val splashDarkBackground = SplashDarkBackground
val splashDarkSurface = SplashDarkSurface
val splashSpinnerCyan = SplashSpinnerCyan
val splashTextMuted = SplashTextMuted
val darkBackground = DarkBackground
val darkSurface = DarkSurface
val darkSurfaceVariant = DarkSurfaceVariant
val darkBorder = DarkBorder
val darkPrimary = DarkPrimary
val darkTextPrimary = DarkTextPrimary
val darkTextSecondary = DarkTextSecondary
