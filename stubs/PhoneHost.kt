/*
 * Phone-host stand-in (not the product; the machines here have no phone). It starts the same `App`
 * as a phone would: the platform layer reports Android (system property `optio.platform`), and one
 * phone-sized window reports focus and minimize to SessionRelockController as MainKt does. It also
 * stands in for the phone's push service and biometric sensor, driven from the console:
 *   tap <notificationId>   a tapped notification, handed to OptioPushTokenBridge.receiveTap
 *   finger ok | finger no  the answer to an open fingerprint prompt
 * At start it hands the app a random device token, as the push service would.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kz.torvelia.auth.api.BiometricAuth
import kz.torvelia.auth.api.BiometricSensor
import kz.torvelia.core.i18n.localizedUiText

private const val CONSOLE_HELP = "Phone-host stand-in. Console: tap <notificationId> | finger ok | finger no"

/** The fingerprint sensor: its prompt prints the reason and waits for `finger ok` or `finger no`. */
private object ConsoleFingerprintSensor : BiometricSensor {
    private val openPrompt = AtomicReference<CompletableDeferred<Boolean>?>(null)

    override val label: String
        get() = localizedUiText("Отпечаток пальца", "Саусақ ізі", "Fingerprint", "Parmak izi")

    override suspend fun authenticate(reason: String): Result<Unit> {
        val answer = CompletableDeferred<Boolean>()
        openPrompt.set(answer)
        println("Fingerprint prompt: $reason (type `finger ok` or `finger no`)")
        return if (answer.await()) {
            Result.success(Unit)
        } else {
            Result.failure(
                IllegalStateException(
                    localizedUiText("Отпечаток не распознан.", "Саусақ ізі танылмады.", "Fingerprint not recognised.", "Parmak izi tanınmadı."),
                ),
            )
        }
    }

    /** Answers the open prompt, if any. */
    fun answer(recognised: Boolean) {
        if (openPrompt.getAndSet(null)?.complete(recognised) != true) println("No fingerprint prompt is open.")
    }
}

private fun runConsoleCommand(line: String) {
    val words = line.trim().split(Regex("\\s+"))
    when {
        words.size == 2 && words[0] == "tap" -> OptioPushTokenBridge.receiveTap(words[1])
        words.size == 2 && words[0] == "finger" && words[1] in setOf("ok", "no") -> ConsoleFingerprintSensor.answer(words[1] == "ok")
        line.isNotBlank() -> println(CONSOLE_HELP)
    }
}

fun main() {
    System.setProperty("optio.platform", "android")
    BiometricAuth.installSensor(ConsoleFingerprintSensor)
    OptioPushTokenBridge.updateToken("ANDROID", "phone-${UUID.randomUUID()}")
    println(CONSOLE_HELP)
    thread(isDaemon = true, name = "phone-console") {
        generateSequence(::readLine).forEach(::runConsoleCommand)
    }
    application {
        val windowState = rememberWindowState(width = 412.dp, height = 860.dp)
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "${desktopAppDisplayName()} (phone)",
            icon = painterResource("icon.png"),
        ) {
            LaunchedEffect(window) {
                observeWindowFocus(window)
            }
            App(
                onMinimize = { window.isMinimized = true },
                onMaximizeToggle = {
                    windowState.placement =
                        if (windowState.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
                },
                onCloseRequest = ::exitApplication,
                platform = OptioPlatform(
                    desktopAppDisplayName = desktopAppDisplayName(),
                    desktopPlatformMenuFontFamily = null,
                    isTitleBarEdgeToEdge = false,
                ),
            )
        }
    }
}
