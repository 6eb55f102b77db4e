/*
 * The platform layer as the desktop (JVM) supplies it: platform name, clock, backend address, local
 * data folder, client build values, opening links, the bundled bold font and the back handler. The
 * phone-host stand-in in stubs/ makes it report a phone instead.
 */
package kz.torvelia.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import java.awt.Desktop
import java.io.File
import java.net.URI

interface Platform {
    val name: String
}

private object DesktopPlatform : Platform {
    override val name: String = "Desktop (Java ${System.getProperty("java.version")})"
}

/** What the platform reports when the phone-host stand-in (stubs/) runs the app. */
private object PhonePlatform : Platform {
    override val name: String = "Android (phone-host stand-in, Java ${System.getProperty("java.version")})"
}

/**
 * True when the system property `optio.platform` is `android` (read on every call): the phone-host
 * stand-in sets it before the app starts; the desktop start leaves it unset.
 */
private fun runsAsPhone(): Boolean = System.getProperty("optio.platform") == "android"

fun getPlatform(): Platform = if (runsAsPhone()) PhonePlatform else DesktopPlatform

fun isDesktop(): Boolean = !runsAsPhone()

fun getPlatformTimeMillis(): Long = System.currentTimeMillis()

/**
 * The backend address, from the system property `optio.backend.url` (read on every call), without a
 * trailing slash.
 */
fun platformBackendBaseUrl(): String =
    (System.getProperty("optio.backend.url") ?: "https://api.ops-platform.example").trimEnd('/')

/**
 * The folder for the app's local files, from the system property `optio.data.dir` or `~/.optio`;
 * created when missing.
 */
fun platformDataDir(): File =
    File(System.getProperty("optio.data.dir") ?: File(System.getProperty("user.home"), ".optio").path)
        .also { it.mkdirs() }

/** The desktop supplies no build of its own, so the generated build is used. */
fun platformClientBuild(): Int = 0

/** The desktop supplies no version of its own, so the generated version is used. */
fun platformClientVersion(): String = ""

/** Opens the link in the system browser where the desktop supports it; otherwise does nothing. */
fun openUrl(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
}

@Composable
fun robotoBoldFont(): FontFamily = FontFamily(
    Font(resource = "fonts/Roboto-Bold.ttf", weight = FontWeight.Bold),
)

/** Hands on to Compose's back handler; on desktop, Esc triggers it. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
