/*
 * Maps each navigation Screen to the composable that draws it and builds that screen's callbacks
 * from shared state and services. An instance captures every dependency when it is constructed and
 * is invoked as a composable with Screen, so the caller calls it with the current route on each
 * recomposition. Both login entry points pass the chosen profile to openLoggedInProfile. The three
 * main screens merge the synchronized user into the route's profile and get their logout,
 * profile-switch and biometric-toggle handlers from logoutAction, profileChosenAction and
 * biometricUnlockChangeAction. The MutableState holders are owned by the caller and shared with
 * these helpers, so a value written in one callback is read on a later recomposition.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope
import kz.torvelia.auth.api.BiometricAuth
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.login.LoginScreen
import kz.torvelia.core.access.canUseDesktopApp
import kz.torvelia.core.i18n.OptioStringKey
import kz.torvelia.core.main_utils.admin.PlatformConsoleScreen
import kz.torvelia.core.operations.OperationUserDto
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.presentation.DistributorMain
import kz.torvelia.core.presentation.ManufacturerMain
import kz.torvelia.core.presentation.RetailOutletMain
import kz.torvelia.core.presentation.WindowManager
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator
import kz.torvelia.navigation.navigation.Screen
import kz.torvelia.onboarding.presentation.onboarding.OnboardingScreen

/**
 * Holds no state of its own. Every MutableState field belongs to the caller, and reading its value
 * during composition makes the branch that read it recompose when the value changes. The same
 * holders are handed to several helper factories, so all of them read and write one shared copy.
 * appStartedAt and savedSessionValidation are only passed through to those helpers, never read
 * here.
 */
internal class AppScreenContent(
    private val isDesktop: Boolean,
    private val navigator: AppNavigator,
    private val scope: CoroutineScope,
    private val operationsApi: OptioOperationsApi,
    private val synchronizedCurrentUser: OperationUserDto?,
    private val switchProfiles: List<UserProfile>,
    private val savedSessionValidation: LatestSavedSessionValidation,
    private val authApi: OptioAuthApi,
    private val windowManager: WindowManager,
    private val sessionExpiredNotice: MutableState<String?>,
    private val savedProfiles: MutableState<List<UserProfile>>,
    private val activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    private val pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    private val biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    private val biometricConsentError: MutableState<String?>,
    private val postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    private val appStartedAt: Long
) {
    /**
     * Emits exactly one screen's UI per call, chosen by the route. The helper actions are built
     * again on each recomposition, so they always capture the current field values of this
     * instance.
     */
    @Composable
    operator fun invoke(currentScreen: Screen) {
        when (currentScreen) {
            // Splash draws nothing here, so an empty frame is shown while the app stays on that
            // route.
            Screen.Splash -> Unit
            Screen.Onboarding -> {
                // Only desktop shows the real onboarding screen. On every other platform the
                // Onboarding route draws the login screen directly, so those users go straight to
                // sign-in.
                if (isDesktop) {
                    OnboardingScreen(
                        onGetStarted = { navigator.navigate(Screen.Login) },
                        onPlatformConsole = { navigator.navigate(Screen.PlatformConsole) }
                    )
                } else {
                    // Reading the notice in composition means a session-expiry message set
                    // elsewhere appears here on the next recomposition without any other signal.
                    val sessionExpiredMessage = sessionExpiredNotice.value
                    // Whether the console entry is offered depends on both the platform flag and
                    // the build environment. Here isDesktop is always false, because this is the
                    // non-desktop branch.
                    val showPlatformConsoleAction = shouldExposePlatformConsole(isDesktop, OptioAppVersion.environment)
                    // onProfileSelected passes its arguments by position in openLoggedInProfile's
                    // parameter order, the same values the Login branch passes by name. If that
                    // signature is reordered, this call must change with it, or same-typed states
                    // such as pinUnlockTarget and biometricConsentTarget could be swapped
                    // silently.
                    LoginScreen(
                        onBack = {},
                        onPlatformConsole = { navigator.navigate(Screen.PlatformConsole) },
                        showPlatformConsoleAction = showPlatformConsoleAction,
                        onProfileSelected = { profile ->
                            openLoggedInProfile(
                                savedProfiles,
                                activeSavedCredentials,
                                pinUnlockTarget,
                                sessionExpiredNotice,
                                isDesktop,
                                navigator,
                                scope,
                                operationsApi,
                                biometricConsentTarget,
                                biometricConsentError,
                                postLoginPermissionStep,
                                appStartedAt,
                                profile
                            )
                        },
                        sessionExpiredMessage = sessionExpiredMessage
                    )
                }
            }
            // The platform console is reachable from both onboarding and login. Its actions reuse
            // the shared credential, PIN-unlock and session-notice holders, so any state it
            // changes is visible to the login screens it returns to.
            Screen.PlatformConsole -> PlatformConsoleScreen(
                onBack = {
                    if (isDesktop) {
                        // On desktop, back goes to onboarding, which is the screen that opens the
                        // console there.
                        navigateBackToOnboarding(navigator)
                    } else {
                        // Off desktop, the Onboarding route already draws the login UI, so back
                        // resets to Login rather than to a separate onboarding step.
                        navigator.resetTo(Screen.Login)
                    }
                },
                onAction = platformConsoleAction(
                    scope = scope,
                    navigator = navigator,
                    activeSavedCredentials = activeSavedCredentials,
                    pinUnlockTarget = pinUnlockTarget,
                    sessionExpiredNotice = sessionExpiredNotice,
                    operationsApi = operationsApi
                )
            )
            // The Login route draws the same login screen as non-desktop onboarding, with the same
            // profile-selection handling. The two branches differ only in back handling and in how
            // their arguments are passed.
            Screen.Login -> {
                val sessionExpiredMessage = sessionExpiredNotice.value
                val showPlatformConsoleAction = shouldExposePlatformConsole(isDesktop, OptioAppVersion.environment)
                LoginScreen(
                    onBack = {
                        if (isDesktop) {
                            // Back acts only on desktop. On other platforms the handler does
                            // nothing, so the login screen cannot be left by pressing back.
                            navigateBackToOnboarding(navigator)
                        }
                    },
                    onPlatformConsole = { navigator.navigate(Screen.PlatformConsole) },
                    showPlatformConsoleAction = showPlatformConsoleAction,
                    sessionExpiredMessage = sessionExpiredMessage,
                    onProfileSelected = { profile ->
                        openLoggedInProfile(
                            savedProfiles = savedProfiles,
                            activeSavedCredentials = activeSavedCredentials,
                            pinUnlockTarget = pinUnlockTarget,
                            sessionExpiredNotice = sessionExpiredNotice,
                            isDesktop = isDesktop,
                            navigator = navigator,
                            scope = scope,
                            operationsApi = operationsApi,
                            biometricConsentTarget = biometricConsentTarget,
                            biometricConsentError = biometricConsentError,
                            postLoginPermissionStep = postLoginPermissionStep,
                            appStartedAt = appStartedAt,
                            profile = profile
                        )
                    }
                )
            }
            // Register has no screen of its own. The LaunchedEffect keyed on Unit runs once when
            // this branch enters composition and redirects to Login from a coroutine. Calling the
            // navigator in the composable body instead would navigate again on every
            // recomposition.
            Screen.Register -> LaunchedEffect(Unit) {
                navigator.resetTo(Screen.Login)
            }
            is Screen.DistributorMain -> {
                // The route's profile is passed through withSynchronizedUser with the current
                // synchronized user, which may be null, before any field is read. The distributor
                // screen therefore shows the merged profile rather than the one stored in the
                // route.
                val currentProfile = currentScreen.profile.withSynchronizedUser(synchronizedCurrentUser)
                // A null username falls back to the profile id, as on the producer and store
                // screens, so DistributorMain always receives a non-null string.
                val username = currentProfile.username ?: currentProfile.id
                // Roles without desktop access get a blocking screen on desktop.
                if (isDesktop && !canUseDesktopApp(currentProfile)) {
                    // The blocking screen replaces the whole distributor UI. Its switch and close
                    // handlers come from the desktop-specific factories rather than
                    // profileChosenAction and logoutAction, so leaving the blocked account
                    // goes through those paths.
                    DesktopAccessBlockedScreen(
                        currentUser = currentProfile,
                        switchProfiles = switchProfiles,
                        onSwitchProfile = desktopProfileAction(
                            navigator = navigator,
                            activeSavedCredentials = activeSavedCredentials,
                            scope = scope,
                            savedProfiles = savedProfiles,
                            pinUnlockTarget = pinUnlockTarget,
                            sessionExpiredNotice = sessionExpiredNotice,
                            savedSessionValidation = savedSessionValidation,
                            authApi = authApi,
                            isDesktop = isDesktop,
                            operationsApi = operationsApi,
                            biometricConsentTarget = biometricConsentTarget,
                            biometricConsentError = biometricConsentError,
                            postLoginPermissionStep = postLoginPermissionStep,
                            appStartedAt = appStartedAt
                        ),
                        onClose = desktopCloseAction(
                            scope = scope,
                            authApi = authApi,
                            operationsApi = operationsApi,
                            navigator = navigator,
                            isDesktop = isDesktop,
                            activeSavedCredentials = activeSavedCredentials,
                            pinUnlockTarget = pinUnlockTarget,
                            postLoginPermissionStep = postLoginPermissionStep,
                            savedProfiles = savedProfiles
                        )
                    )
                } else {
                    // This is true only when the platform supports biometrics and active
                    // credentials exist with a local PIN. When activeSavedCredentials is null, the
                    // let yields null and null == true is false. When credentials exist but
                    // hasLocalPin returns false, the result is also false.
                    val showBiometricLogin = BiometricAuth.isSupported && activeSavedCredentials.value?.let(::hasLocalPin) == true
                    // With no active credentials the toggle shows as off, so the state is never
                    // null when passed down.
                    val biometricEnabled = activeSavedCredentials.value?.biometricUnlockEnabled ?: false
                    // Only DistributorMain takes a separate username argument. The producer and
                    // store screens receive the profile alone.
                    DistributorMain(
                        username = username,
                        currentUser = currentProfile,
                        onLogout = logoutAction(
                            scope = scope,
                            authApi = authApi,
                            operationsApi = operationsApi,
                            navigator = navigator,
                            isDesktop = isDesktop,
                            activeSavedCredentials = activeSavedCredentials,
                            pinUnlockTarget = pinUnlockTarget,
                            postLoginPermissionStep = postLoginPermissionStep,
                            savedProfiles = savedProfiles
                        ),
                        windowManager = windowManager,
                        switchProfiles = switchProfiles,
                        onSwitchProfile = profileChosenAction(
                            navigator = navigator,
                            activeSavedCredentials = activeSavedCredentials,
                            scope = scope,
                            savedProfiles = savedProfiles,
                            pinUnlockTarget = pinUnlockTarget,
                            sessionExpiredNotice = sessionExpiredNotice,
                            savedSessionValidation = savedSessionValidation,
                            authApi = authApi,
                            isDesktop = isDesktop,
                            operationsApi = operationsApi,
                            biometricConsentTarget = biometricConsentTarget,
                            biometricConsentError = biometricConsentError,
                            postLoginPermissionStep = postLoginPermissionStep,
                            appStartedAt = appStartedAt
                        ),
                        showSwitchBiometricUnlock = showBiometricLogin,
                        biometricUnlockEnabled = biometricEnabled,
                        biometricUnlockLabel = BiometricAuth.label,
                        onBiometricUnlockEnabledChange = biometricUnlockChangeAction(
                            activeSavedCredentials = activeSavedCredentials,
                            pinUnlockTarget = pinUnlockTarget,
                            savedProfiles = savedProfiles,
                            biometricConsentTarget = biometricConsentTarget,
                            biometricConsentError = biometricConsentError
                        )
                    )
                }
            }
            is Screen.ProducerMain -> {
                // Unlike the distributor branch, the producer route has no desktop-access check.
                // ManufacturerMain is drawn on every platform with the merged profile.
                val currentProfile = currentScreen.profile.withSynchronizedUser(synchronizedCurrentUser)
                // This uses the same rule as the distributor screen. The switch-screen biometric
                // option appears only with platform support plus saved credentials that have a
                // local PIN.
                val showBiometricLogin = BiometricAuth.isSupported && activeSavedCredentials.value?.let(::hasLocalPin) == true
                val biometricEnabled = activeSavedCredentials.value?.biometricUnlockEnabled ?: false
                // Logout, profile switching and the biometric toggle are wired exactly as for
                // distributors. A change to one of these helper calls usually has to be repeated
                // in all three main branches.
                ManufacturerMain(
                    currentUser = currentProfile,
                    onLogout = logoutAction(
                        scope = scope,
                        authApi = authApi,
                        operationsApi = operationsApi,
                        navigator = navigator,
                        isDesktop = isDesktop,
                        activeSavedCredentials = activeSavedCredentials,
                        pinUnlockTarget = pinUnlockTarget,
                        postLoginPermissionStep = postLoginPermissionStep,
                        savedProfiles = savedProfiles
                    ),
                    switchProfiles = switchProfiles,
                    onSwitchProfile = profileChosenAction(
                        navigator = navigator,
                        activeSavedCredentials = activeSavedCredentials,
                        scope = scope,
                        savedProfiles = savedProfiles,
                        pinUnlockTarget = pinUnlockTarget,
                        sessionExpiredNotice = sessionExpiredNotice,
                        savedSessionValidation = savedSessionValidation,
                        authApi = authApi,
                        isDesktop = isDesktop,
                        operationsApi = operationsApi,
                        biometricConsentTarget = biometricConsentTarget,
                        biometricConsentError = biometricConsentError,
                        postLoginPermissionStep = postLoginPermissionStep,
                        appStartedAt = appStartedAt
                    ),
                    showSwitchBiometricUnlock = showBiometricLogin,
                    biometricUnlockEnabled = biometricEnabled,
                    biometricUnlockLabel = BiometricAuth.label,
                    onBiometricUnlockEnabledChange = biometricUnlockChangeAction(
                        activeSavedCredentials = activeSavedCredentials,
                        pinUnlockTarget = pinUnlockTarget,
                        savedProfiles = savedProfiles,
                        biometricConsentTarget = biometricConsentTarget,
                        biometricConsentError = biometricConsentError
                    )
                )
            }
            is Screen.StoreMain -> {
                // The store route also skips the desktop-access check and merges the synchronized
                // user before use.
                val currentProfile = currentScreen.profile.withSynchronizedUser(synchronizedCurrentUser)
                // The biometric visibility and enabled flags are computed here exactly as for the
                // other two main screens.
                val showBiometricLogin = BiometricAuth.isSupported && activeSavedCredentials.value?.let(::hasLocalPin) == true
                val biometricEnabled = activeSavedCredentials.value?.biometricUnlockEnabled ?: false
                // RetailOutletMain gets the same set of shared handlers as the producer screen,
                // built from the same holders, so a profile switch or biometric change made here
                // is seen by whichever main screen is opened next.
                RetailOutletMain(
                    currentUser = currentProfile,
                    onLogout = logoutAction(
                        scope = scope,
                        authApi = authApi,
                        operationsApi = operationsApi,
                        navigator = navigator,
                        isDesktop = isDesktop,
                        activeSavedCredentials = activeSavedCredentials,
                        pinUnlockTarget = pinUnlockTarget,
                        postLoginPermissionStep = postLoginPermissionStep,
                        savedProfiles = savedProfiles
                    ),
                    switchProfiles = switchProfiles,
                    onSwitchProfile = profileChosenAction(
                        navigator = navigator,
                        activeSavedCredentials = activeSavedCredentials,
                        scope = scope,
                        savedProfiles = savedProfiles,
                        pinUnlockTarget = pinUnlockTarget,
                        sessionExpiredNotice = sessionExpiredNotice,
                        savedSessionValidation = savedSessionValidation,
                        authApi = authApi,
                        isDesktop = isDesktop,
                        operationsApi = operationsApi,
                        biometricConsentTarget = biometricConsentTarget,
                        biometricConsentError = biometricConsentError,
                        postLoginPermissionStep = postLoginPermissionStep,
                        appStartedAt = appStartedAt
                    ),
                    showSwitchBiometricUnlock = showBiometricLogin,
                    biometricUnlockEnabled = biometricEnabled,
                    biometricUnlockLabel = BiometricAuth.label,
                    onBiometricUnlockEnabledChange = biometricUnlockChangeAction(
                        activeSavedCredentials = activeSavedCredentials,
                        pinUnlockTarget = pinUnlockTarget,
                        savedProfiles = savedProfiles,
                        biometricConsentTarget = biometricConsentTarget,
                        biometricConsentError = biometricConsentError
                    )
                )
            }
            // Home has no module behind it and shows a localized notice instead. Its back action
            // resets to Onboarding, which leads to the desktop onboarding screen or, off desktop,
            // the login screen.
            Screen.Home -> UnsupportedNavigationScreen(
                title = appText(OptioStringKey.AppModuleMissingTitle),
                message = appText(OptioStringKey.AppModuleMissingMessage),
                onBack = { navigator.resetTo(Screen.Onboarding) }
            )
            is Screen.Details -> UnsupportedNavigationScreen(
                title = appText(OptioStringKey.AppSectionUnavailableTitle),
                message = appText(
                    OptioStringKey.AppSectionUnavailableMessage,
                    "section" to currentScreen.id
                ),
                onBack = { navigator.back() }
            )
        }
    }
}
