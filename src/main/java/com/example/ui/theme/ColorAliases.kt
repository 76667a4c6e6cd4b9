package com.example.ui.theme

// The screens import the colours of Color.kt under lower-camel names as well; each one here is
// the colour of the same name in Color.kt, read anew each time, since the surface and text
// colours follow the theme. They stand in a file of their own: in one file both spellings would
// compile to the same getter.
val printBeePrimary get() = PrintBeePrimary
val printBeePrimaryDark get() = PrintBeePrimaryDark
val printBeePrimaryLight get() = PrintBeePrimaryLight
val printBeeGold get() = PrintBeeGold
val printBeeGoldDark get() = PrintBeeGoldDark
val printBeeGoldLight get() = PrintBeeGoldLight
val printBeeMagenta get() = PrintBeeMagenta
val printBeeYellow get() = PrintBeeYellow
val printBeeCyan get() = PrintBeeCyan
val surfaceWhite get() = SurfaceWhite
val surfaceBackground get() = SurfaceBackground
val surfaceCard get() = SurfaceCard
val surfaceBorder get() = SurfaceBorder
val surfaceHover get() = SurfaceHover
val textPrimary get() = TextPrimary
val textSecondary get() = TextSecondary
val textMuted get() = TextMuted
val textOnPrimary get() = TextOnPrimary
val statusSuccess get() = StatusSuccess
val statusSuccessDark get() = StatusSuccessDark
val statusSuccessLight get() = StatusSuccessLight
val statusWarning get() = StatusWarning
val statusWarningLight get() = StatusWarningLight
val statusError get() = StatusError
val statusErrorLight get() = StatusErrorLight
val statusInfo get() = StatusInfo
val splashDarkBackground get() = SplashDarkBackground
val splashDarkSurface get() = SplashDarkSurface
val splashSpinnerCyan get() = SplashSpinnerCyan
val splashTextMuted get() = SplashTextMuted
val darkBackground get() = DarkBackground
val darkSurface get() = DarkSurface
val darkSurfaceVariant get() = DarkSurfaceVariant
val darkBorder get() = DarkBorder
val darkPrimary get() = DarkPrimary
val darkTextPrimary get() = DarkTextPrimary
val darkTextSecondary get() = DarkTextSecondary
