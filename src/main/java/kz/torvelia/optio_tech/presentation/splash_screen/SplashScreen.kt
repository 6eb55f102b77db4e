/*
 * Shows a branded splash screen for a fixed two seconds and then calls back to the caller. The
 * entry composable reads the current app icon option once and picks a mobile or desktop layout.
 * Both layouts derive their colours from that option through splashPresentation. The icon image
 * drawn is the resource for the same option, so image and palette always match.
 */
package kz.torvelia.optio_tech.presentation.splash_screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.isDesktop
import kz.torvelia.core.main_utils.AppIconController
import kz.torvelia.core.main_utils.AppIconOption
import kz.torvelia.core.main_utils.appIconResource
import kz.torvelia.core.robotoBoldFont
import org.jetbrains.compose.resources.painterResource

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // With Unit as its key, this effect starts once when the screen enters composition and is not
    // restarted by recomposition. If the screen leaves composition before the two seconds pass,
    // the coroutine is cancelled and onFinished is never called.
    LaunchedEffect(Unit) {
        delay(2000L)
        onFinished()
    }
    // The option is read only once for the life of this composition, so the image and palette stay
    // fixed for the whole splash even if the controller's value changes meanwhile.
    val selectedIcon = remember { AppIconController.current() }
    if (isDesktop()) {
        DesktopSplashPresentation(selectedIcon = selectedIcon)
    } else {
        MobileSplashPresentation(selectedIcon = selectedIcon)
    }
}

/**
 * Uses a vertical, centred stack with smaller sizes than the desktop layout: a 176 dp icon and 22
 * sp title.
 */
@Composable
private fun MobileSplashPresentation(selectedIcon: AppIconOption) {
    val presentation = splashPresentation(selectedIcon)
    // The background is applied before the system-bar paddings, so the colour fills the area
    // behind the status and navigation bars while the content is inset from them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(presentation.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(appIconResource(selectedIcon)),
            contentDescription = null,
            modifier = Modifier.size(176.dp)
        )
        Text(
            text = "OPTIO",
            color = presentation.textPrimary,
            fontSize = 22.sp,
            fontFamily = robotoBoldFont()
        )
        // The four text variants are passed in a fixed order, and localizedUiText chooses one of
        // them. A new variant must keep that argument order.
        Text(
            modifier = Modifier.padding(top = 6.dp),
            text = localizedUiText(
                "РАБОЧЕЕ ПРОСТРАНСТВО",
                "ЖҰМЫС КЕҢІСТІГІ",
                "BUSINESS WORKSPACE",
                "İŞ ÇALIŞMA ALANI"
            ),
            color = presentation.textSecondary,
            fontSize = 11.sp
        )
    }
}

/**
 * Uses a horizontal layout: the icon on the left and left-aligned text on the right, with the 72
 * dp padding applied inside the coloured background.
 */
@Composable
private fun DesktopSplashPresentation(selectedIcon: AppIconOption) {
    val presentation = splashPresentation(selectedIcon)
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(presentation.background)
            .padding(72.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(appIconResource(selectedIcon)),
            contentDescription = null,
            modifier = Modifier.size(224.dp)
        )
        Spacer(modifier = Modifier.width(48.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "OPTIO",
                color = presentation.textPrimary,
                fontSize = 48.sp,
                fontFamily = robotoBoldFont()
            )
            Text(
                modifier = Modifier.padding(top = 10.dp),
                text = localizedUiText(
                    "Рабочее пространство для операций и роста",
                    "Операциялар мен өсуге арналған жұмыс кеңістігі",
                    "A workspace for operations and growth",
                    "Operasyon ve büyüme için çalışma alanı"
                ),
                color = presentation.textSecondary,
                fontSize = 18.sp
            )
            // Padding comes before the size and background, so only the 180 by 3 dp strip is
            // filled with the accent colour, 28 dp below the subtitle.
            Box(
                modifier = Modifier
                    .padding(top = 28.dp)
                    .width(180.dp)
                    .height(3.dp)
                    .background(presentation.accent)
            )
        }
    }
}

/**
 * The when is used as an expression, so every AppIconOption must have a branch; a new option fails
 * to compile until one is added here. Light is the only option that defines all four colours
 * itself.
 */
private fun splashPresentation(selectedIcon: AppIconOption): SplashPresentation =
    when (selectedIcon) {
        AppIconOption.Light ->
            SplashPresentation(
                background = Color(0xFFF3F7FC),
                textPrimary = Color(0xFF101827),
                textSecondary = Color(0xFF667085),
                accent = Color(0xFF1688F2)
            )
        // Each remaining option differs only in its background and accent colours, passed to
        // darkSplash in that order.
        AppIconOption.Black -> darkSplash(Color(0xFF050608), Color(0xFF8F9AAA))
        AppIconOption.Gold -> darkSplash(Color(0xFF100B04), Color(0xFFFFB928))
        AppIconOption.Green -> darkSplash(Color(0xFF03120D), Color(0xFF1BD982))
        AppIconOption.Purple -> darkSplash(Color(0xFF100719), Color(0xFFAF5BFF))
        AppIconOption.Gradient -> darkSplash(Color(0xFF0C0716), Color(0xFFFF4E9D))
        AppIconOption.DeepBlue -> darkSplash(Color(0xFF020817), Color(0xFF1688F2))
        AppIconOption.Primary -> darkSplash(Color(0xFF050A12), Color(0xFF1688F2))
    }

/**
 * Shares one pair of primary and secondary text colours across all options except Light. Only the
 * background and the accent vary.
 */
private fun darkSplash(background: Color, accent: Color): SplashPresentation =
    SplashPresentation(
        background = background,
        textPrimary = Color(0xFFF8FAFC),
        textSecondary = Color(0xFF98A4B5),
        accent = accent
    )
