/*
 * The phone half through App on the phone platform, joined as the phone-host stand-in joins it
 * (system property `optio.platform`, a device token and a biometric sensor handed in before start).
 * Covered: the token that the app registers itself reaches the backend, a tapped notification
 * opens its order over the shell; the shell's drawer, report, quick actions and blocking overlay;
 * and the phone's permission prompt, biometric consent and logout.
 */
package kz.torvelia.optio_tech

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kz.torvelia.auth.api.BiometricAuth
import kz.torvelia.auth.api.BiometricSensor
import kz.torvelia.core.operations.AppOperations
import kz.torvelia.core.operations.OptioOperationsApi
import org.junit.Before
import org.junit.Test

class PushAndShellTest : AppTest() {
    /** The answers that the test's sensor gives, in order. */
    private val fingerAnswers = ArrayDeque<Boolean>()

    @Before
    fun runAsPhone() {
        System.setProperty("optio.platform", "android")
        BiometricAuth.installSensor(
            object : BiometricSensor {
                override val label = "Fingerprint"

                override suspend fun authenticate(reason: String) =
                    if (fingerAnswers.removeFirst()) Result.success(Unit) else Result.failure(IllegalStateException("Not recognised"))
            },
        )
    }

    /** Steps through the permission prompt that follows a phone sign-in. */
    private fun passPermissionPrompt() {
        waitText("Continue")
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Done").performClick()
    }

    @Test
    fun theAppRegistersItsTokenAndATappedOrderNotificationOpensOverTheShell() {
        OptioPushTokenBridge.updateToken("ANDROID", "phone-token-0123456789abcdef")
        startApp()
        signInOwner()
        passPermissionPrompt()
        waitTag("main_organization")
        // Unregistering answers UNREGISTERED only for a device that the backend holds.
        compose.waitUntil(timeoutMillis = 15_000) {
            runBlocking { OptioPushTokenBridge.unregisterCurrent(OptioOperationsApi()) }.getOrNull()?.get("status") == "UNREGISTERED"
        }
        OptioPushTokenBridge.receiveTap("501")
        waitText("Order No. ЗК-000154")
        compose.onNodeWithText("Close").performClick()
        waitTag("main_organization")
        compose.onNodeWithText("Menu").assertExists()
    }

    @Test
    fun signInShowsTheShellWithDrawerReportAndQuickActionsAndLogoutGoesToLogin() {
        startApp()
        signIn("admin@altyn.kz", "Admin2025!")
        passPermissionPrompt()
        waitTag("main_organization")
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithText("Астана [AST]").assertExists()
        compose.onNodeWithText("Report").performClick()
        waitText("Choose a report")
        compose.onNodeWithText("Order").performClick()
        waitText("New order: choose a customer")
        // While an operation blocks interaction, its overlay covers the shell's body.
        val release = CompletableDeferred<Unit>()
        val operation = CoroutineScope(Dispatchers.Default).launch { AppOperations.run("Signing out…") { release.await() } }
        waitTag("blocking_overlay")
        compose.onNodeWithTag("blocking_overlay").assertIsDisplayed()
        release.complete(Unit)
        runBlocking { operation.join() }
        click("main_logout")
        waitTag("login_email")
    }

    @Test
    fun aSignInWithPinOffersBiometricsThatTheSensorMustConfirm() {
        fingerAnswers += listOf(false, true)
        startApp()
        signInOwner(pin = "1234")
        passPermissionPrompt()
        compose.onNodeWithText("Enable").performClick()
        waitText("Not recognised")
        compose.onNodeWithText("Enable").performClick()
        waitFor(hasText("Enable"), count = 0)
        compose.onNodeWithTag("main_biometric").performScrollTo().assertIsOn()
    }
}
