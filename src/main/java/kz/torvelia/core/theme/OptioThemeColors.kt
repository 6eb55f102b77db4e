/*
 * The few colours the mobile operations shell draws with, and the light set the app hands to it.
 */
package kz.torvelia.core.theme

import androidx.compose.ui.graphics.Color

data class OptioThemeColors(
    val card: Color,
    val textPrimary: Color,
    val textSecondary: Color,
)

val OptioLightThemeColors = OptioThemeColors(
    card = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF101827),
    textSecondary = Color(0xFF667085),
)
