/*
 * Builds light and dark Material 3 color schemes from GoPrtColors and exposes GoPrtTheme.
 * GoPrtTheme picks one scheme by its darkTheme flag and applies it, with GoPrtTypography, to the
 * wrapped content. The flag defaults to the system dark-mode setting, so callers pass it only to
 * force a mode.
 */
package com.pelvorio.goprt.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Sets orange as primary, green as secondary and amber as tertiary; any role not listed keeps the
 * lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = GoPrtColors.Orange,
    onPrimary = GoPrtColors.Surface,
    primaryContainer = GoPrtColors.OrangeContainer,
    onPrimaryContainer = GoPrtColors.OnOrangeContainer,
    secondary = GoPrtColors.Green,
    onSecondary = GoPrtColors.Surface,
    secondaryContainer = GoPrtColors.GreenContainer,
    onSecondaryContainer = GoPrtColors.OnGreenContainer,
    tertiary = GoPrtColors.Amber,
    onTertiary = GoPrtColors.Ink,
    background = GoPrtColors.Background,
    onBackground = GoPrtColors.Ink,
    surface = GoPrtColors.Surface,
    onSurface = GoPrtColors.Ink,
    surfaceVariant = GoPrtColors.SurfaceMuted,
    onSurfaceVariant = GoPrtColors.InkSecondary,
    error = GoPrtColors.Red,
    errorContainer = GoPrtColors.RedContainer,
    onErrorContainer = GoPrtColors.Red,
    outline = GoPrtColors.Outline,
    outlineVariant = GoPrtColors.Outline,
)

/**
 * Reuses Green and Amber, but gives several containers and error inline colors that are not in
 * GoPrtColors; onTertiary stays Ink in both schemes.
 */
private val DarkColors = darkColorScheme(
    primary = GoPrtColors.OrangeOnDark,
    onPrimary = GoPrtColors.DarkBackground,
    primaryContainer = GoPrtColors.OrangeContainerDark,
    onPrimaryContainer = GoPrtColors.OnOrangeContainerDark,
    secondary = GoPrtColors.Green,
    onSecondary = GoPrtColors.DarkBackground,
    secondaryContainer = Color(0xFF0C3B2A),
    onSecondaryContainer = Color(0xFFA7F3D0),
    tertiary = GoPrtColors.Amber,
    onTertiary = GoPrtColors.Ink,
    tertiaryContainer = Color(0xFF3A2A0C),
    background = GoPrtColors.DarkBackground,
    onBackground = GoPrtColors.Surface,
    surface = GoPrtColors.DarkSurface,
    onSurface = GoPrtColors.Surface,
    surfaceVariant = GoPrtColors.DarkSurfaceMuted,
    onSurfaceVariant = GoPrtColors.InkTertiary,
    error = Color(0xFFFF8A80),
    outline = GoPrtColors.DarkOutline,
)

@Composable
fun GoPrtTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both schemes are top-level vals, so switching darkTheme swaps references instead of building
    // a new scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = GoPrtTypography,
        content = content,
    )
}
