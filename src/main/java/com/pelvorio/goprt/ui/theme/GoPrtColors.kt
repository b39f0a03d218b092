/*
 * Holds the app's fixed color constants grouped by role, which Theme.kt maps onto the Material 3
 * light and dark color schemes.
 */
package com.pelvorio.goprt.ui.theme

import androidx.compose.ui.graphics.Color

object GoPrtColors {
    // Brand
    val Orange = Color(0xFFFF6B35)
    val OrangeDark = Color(0xFFE0521F)
    val OrangeContainer = Color(0xFFFFF0E9)
    val OnOrangeContainer = Color(0xFF4A1D08)

    // Success
    val Green = Color(0xFF12B76A)
    val GreenContainer = Color(0xFFE7F8EF)
    val OnGreenContainer = Color(0xFF064E3B)

    // Warning
    val Amber = Color(0xFFF79009)

    // Error
    val Red = Color(0xFFD92D20)
    val RedContainer = Color(0xFFFEECEB)

    // Neutral / surfaces
    val Ink = Color(0xFF171A1F)
    /**
     * InkSecondary is the light scheme's onSurfaceVariant, while InkTertiary serves as
     * onSurfaceVariant in the dark scheme.
     */
    val InkSecondary = Color(0xFF667085)
    val InkTertiary = Color(0xFF98A2B3)
    val Background = Color(0xFFF5F6F8)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceMuted = Color(0xFFF1F3F6)
    val Outline = Color(0xFFE4E7EC)

    // Dark mode
    val DarkBackground = Color(0xFF101216)
    /**
     * DarkSurface holds the same value as Ink, so dark surfaces match the light scheme's text
     * color.
     */
    val DarkSurface = Color(0xFF171A1F)
    val DarkSurfaceMuted = Color(0xFF20242B)
    val DarkOutline = Color(0xFF2C313A)
    /**
     * These lighter variants replace Orange and its container pair as primary colors in
     * DarkColors.
     */
    val OrangeOnDark = Color(0xFFFF8A5C)
    val OrangeContainerDark = Color(0xFF3A1B0C)
    val OnOrangeContainerDark = Color(0xFFFFD9C7)
}
