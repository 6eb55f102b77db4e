/*
 * Bundles four Compose colors for the splash screen: background, primary text, secondary text and
 * accent.
 */
package kz.torvelia.optio_tech.presentation.splash_screen

import androidx.compose.ui.graphics.Color

internal data class SplashPresentation(
    val background: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color
)
