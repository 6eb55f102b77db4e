/*
 * The app's start (title strip with the window name, splash, onboarding),
 * onboarding's two ways on, signing in with a profile choice, the unsupported routes and the
 * version label.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentialsStore
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.presentation.WindowManager
import kz.torvelia.navigation.navigation.AppNavigator
import kz.torvelia.navigation.navigation.Screen
import org.junit.Test

/**
 * UI tests of the app's start and sign-in against the test backend, plus one test that renders the
 * screen router directly through a navigator.
 */
class StartAndSignInTest : AppTest() {
    @Test
    fun startShowsTheWindowNameAndTheSplashThenOnboarding() {
        // Turning off automatic clock advance keeps the splash on screen until 2_500 ms are
        // advanced by hand.
        compose.mainClock.autoAdvance = false
        startApp(OptioPlatform(desktopAppDisplayName(), "Lobster", isTitleBarEdgeToEdge = true))
        compose.onNodeWithText("Optio Tech").assertExists()
        compose.onNodeWithText("OPTIO").assertExists()
        // After 2_500 ms of virtual time the splash has given way to onboarding.
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithTag("onboarding_get_started").assertExists()
    }

    @Test
    fun onboardingOpensSignInAndTheConsole() {
        startApp()
        waitTag("onboarding_get_started")
        click("onboarding_get_started")
        click("login_back")
        click("onboarding_console")
        compose.onNodeWithTag("console_code").assertExists()
        click("console_back")
        compose.onNodeWithTag("onboarding_get_started").assertExists()
    }

    @Test
    fun signInChecksTheFormThenOpensTheChosenProfile() {
        startApp()
        waitTag("onboarding_get_started")
        click("onboarding_get_started")
        // Submitting the empty form shows the email error.
        click("login_submit")
        compose.onNodeWithTag("login_error").assertTextEquals("Enter a valid email")
        type("login_email", "owner@altyn.kz")
        type("login_password", "wrong")
        click("login_submit")
        // The wrong-password error comes from the backend answer, so the test waits for it instead
        // of asserting it at once.
        waitText("Неверный логин или пароль")
        compose.onNodeWithTag("login_password").performTextClearance()
        type("login_password", "Altyn2025!")
        click("login_submit")
        // This account has more than one profile, so a choice list appears; picking one sets the
        // access context and saves its login.
        waitTag("login_profile_u-erlan-dala")
        click("login_profile_u-erlan-altyn")
        waitTag("main_organization")
        compose.onNodeWithTag("main_organization").assertTextEquals("ТОО «Алтын Дистрибьюшн»")
        compose.onNodeWithText("Distributor").assertExists()
        assertEquals("u-erlan-altyn", OptioAccessContextHolder.current.value?.profileId)
        assertNotNull(SavedLoginCredentialsStore.find("u-erlan-altyn"))
    }

    @Test
    fun unsupportedRoutesGoBackAndRegisterOpensSignIn() {
        val navigator = AppNavigator(Screen.Onboarding)
        // Renders the router directly with new state holders, so the screens can be driven through
        // the navigator alone.
        compose.setContent {
            AppScreenContent(
                isDesktop = true,
                navigator = navigator,
                scope = rememberCoroutineScope(),
                operationsApi = remember { OptioOperationsApi() },
                synchronizedCurrentUser = null,
                switchProfiles = emptyList(),
                savedSessionValidation = remember { LatestSavedSessionValidation() },
                authApi = remember { OptioAuthApi() },
                windowManager = remember { WindowManager({}, {}, {}) },
                sessionExpiredNotice = remember { mutableStateOf(null) },
                savedProfiles = remember { mutableStateOf(emptyList()) },
                activeSavedCredentials = remember { mutableStateOf(null) },
                pinUnlockTarget = remember { mutableStateOf(null) },
                biometricConsentTarget = remember { mutableStateOf(null) },
                biometricConsentError = remember { mutableStateOf(null) },
                postLoginPermissionStep = remember { mutableStateOf(null) },
                appStartedAt = 0L,
            )(navigator.currentScreen.value)
        }
        // Home's Back starts over at onboarding; Details' Back returns one step.
        compose.runOnIdle { navigator.navigate(Screen.Login); navigator.navigate(Screen.Home) }
        // Home is not supported, so it shows the module-unavailable screen.
        compose.onNodeWithText("Module unavailable").assertExists()
        click("unsupported_back")
        compose.runOnIdle { assertEquals(Screen.Onboarding, navigator.currentScreen.value) }
        compose.runOnIdle { navigator.navigate(Screen.Login); navigator.navigate(Screen.Details("reports")) }
        // The Details text names the section id that was passed to it.
        compose.onNodeWithText("The section \"reports\" is not available yet.").assertExists()
        click("unsupported_back")
        compose.runOnIdle { assertEquals(Screen.Login, navigator.currentScreen.value) }
        // Register shows the sign-in form.
        compose.runOnIdle { navigator.resetTo(Screen.Register) }
        waitTag("login_email")
    }

    @Test
    fun versionLabelNamesTheLocalBackend() {
        // With the test backend URL set, the label gives the version, build, platform and
        // qa-local.
        val label = OptioAppVersion.testerLabel
        assertTrue(label.startsWith("v1.1.0+26 - desktop - qa-local - "), label)
        // Without the backend URL property the label names production, which shows that the label
        // is computed again on each read.
        System.clearProperty("optio.backend.url")
        assertTrue(OptioAppVersion.testerLabel.contains(" - production - "), OptioAppVersion.testerLabel)
    }
}
