/*
 * The app's root. App creates the navigator, the APIs, the window manager and every shared state
 * holder, joins the process-wide signals (foreground, relock, expired sessions, workspace refresh,
 * push opens) to the session flows, and draws the current route with AppScreenContent, with the
 * forced update, PIN unlock, biometric consent and permission prompt above it when they apply.
 */
package kz.torvelia.optio_tech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kz.torvelia.auth.api.AppUpdatePolicyDto
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SavedLoginCredentialsStore
import kz.torvelia.core.getPlatformTimeMillis
import kz.torvelia.core.i18n.localizedUiText
import kz.torvelia.core.isDesktop
import kz.torvelia.core.main_utils.BlockingLoadingOverlay
import kz.torvelia.core.operations.AppOperations
import kz.torvelia.core.operations.OperationsBootstrapCache
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.operations.OptioSessionEvents
import kz.torvelia.core.operations.WorkspaceRefreshSignal
import kz.torvelia.core.presentation.WindowManager
import kz.torvelia.core.theme.OptioLightThemeColors
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator
import kz.torvelia.navigation.navigation.Screen
import kz.torvelia.optio_tech.presentation.splash_screen.SplashScreen

/** The colour of the window background and of the macOS title-bar strip. */
val WINDOW_TITLE_BAR_COLOR: Color = Color(0xFF050A12)

/**
 * What the desktop start tells the app about its window: the display name, the bundled font family
 * of the title-bar strip (null for none) and whether content runs under the title bar.
 */
data class OptioPlatform(
    val desktopAppDisplayName: String,
    val desktopPlatformMenuFontFamily: String?,
    val isTitleBarEdgeToEdge: Boolean,
)

/**
 * Every holder is created with a keyless remember, so it is built once on first composition and
 * kept. The window callbacks are captured into WindowManager at that moment, and lambdas passed in
 * later are never seen by it.
 */
@Composable
fun App(
    onMinimize: () -> Unit,
    onMaximizeToggle: () -> Unit,
    onCloseRequest: () -> Unit,
    platform: OptioPlatform,
) {
    val isDesktop = isDesktop()
    // Navigation always begins at Splash, and this one navigator instance is the stack that every
    // action below pushes to or resets.
    val navigator = remember { AppNavigator(Screen.Splash) }
    val scope = rememberCoroutineScope()
    val authApi = remember { OptioAuthApi() }
    val operationsApi = remember { OptioOperationsApi() }
    val windowManager = remember { WindowManager(onMinimize, onMaximizeToggle, onCloseRequest) }
    // Read once on first composition, so it marks when the app started and not when it last
    // recomposed. It is handed to both the profile-opening flow and AppScreenContent.
    val appStartedAt = remember { getPlatformTimeMillis() }
    val savedSessionValidation = remember { LatestSavedSessionValidation() }
    val sessionExpiredNotice = remember { mutableStateOf<String?>(null) }
    // The store is read only here, at first composition. After that, the list changes only when
    // code holding this state writes to it.
    val savedProfiles = remember { mutableStateOf(SavedLoginCredentialsStore.list().map { it.profile }) }
    val activeSavedCredentials = remember { mutableStateOf<SavedLoginCredentials?>(null) }
    val pinUnlockTarget = remember { mutableStateOf<SavedLoginCredentials?>(null) }
    val biometricConsentTarget = remember { mutableStateOf<SavedLoginCredentials?>(null) }
    val biometricConsentError = remember { mutableStateOf<String?>(null) }
    val biometricConsentInProgress = remember { mutableStateOf(false) }
    // Null means there is no permission prompt. Any other value is the step PermissionPrompt draws
    // below, and its onNext replaces it.
    val postLoginPermissionStep = remember { mutableStateOf<PostLoginPermissionStep?>(null) }
    // A non-null policy takes over the whole content area, because its branch comes first in the
    // when below.
    val forcedUpdatePolicy = remember { mutableStateOf<AppUpdatePolicyDto?>(null) }
    // Below every event value, so the policy is also checked once at start.
    val lastUpdatePolicyCheckAt = remember { mutableStateOf(-1L) }

    // These two stay as State objects instead of delegated values. Their values key the
    // LaunchedEffects, and the helpers receive the State itself to read the latest event.
    val foregroundEvent = SessionRelockController.foregroundEvents.collectAsState()
    val relockEvent = SessionRelockController.relockEvents.collectAsState()
    // Passed on as State, so the effect helpers and the push check read the current session when
    // they run, not a value copied at composition.
    val accessContext = OptioAccessContextHolder.current.collectAsState()
    val bootstrapState by OperationsBootstrapCache.state.collectAsState()
    val operationState by AppOperations.state.collectAsState()
    // The pending field of these requests picks the push target screen, and the token triggers the
    // registration effect below.
    val pushRequests by OptioPushTokenBridge.opens.requests.collectAsState()
    val pushToken by OptioPushTokenBridge.token.collectAsState()

    // Keyed on the event value, so this runs once at first composition and again for each new
    // foreground value. A new value cancels a run still in progress. Inside one run, the update
    // policy is checked before the workspace refresh starts.
    LaunchedEffect(foregroundEvent.value) {
        refreshAppUpdatePolicy(authApi, foregroundEvent, lastUpdatePolicyCheckAt, forcedUpdatePolicy)
        refreshWorkspaceOnForeground(operationsApi, foregroundEvent, accessContext)
    }
    // The same keyed restart applies to relock, including one run with the initial value at start.
    // relockActiveSession receives the current screen and decides from the event what to do.
    LaunchedEffect(relockEvent.value) {
        relockActiveSession(relockEvent, navigator.currentScreen, navigator, activeSavedCredentials, pinUnlockTarget, savedProfiles)
    }
    // Keyed on Unit, so a single collector serves all of App's life and is cancelled only when App
    // leaves the composition. Each expired-session event goes to the same SessionExpiredCollector
    // instance.
    LaunchedEffect(Unit) {
        OptioSessionEvents.expired.collect(
            SessionExpiredCollector(navigator, sessionExpiredNotice, pinUnlockTarget, activeSavedCredentials, savedProfiles),
        )
    }
    // A refresh request counts only when its value is above 0 and a session exists. For example, a
    // request of 0, or any request while signed out, is ignored.
    LaunchedEffect(Unit) {
        WorkspaceRefreshSignal.requests.collect { request ->
            if (request > 0 && OptioAccessContextHolder.current.value != null) OperationsBootstrapCache.refresh(operationsApi)
        }
    }
    // A session opened by sign-in registers its token itself; this covers a token that arrives later.
    LaunchedEffect(pushToken) {
        // Both a token and a session are needed. Because the effect is keyed on pushToken, a token
        // that changes to null reruns it and does nothing.
        if (pushToken != null && OptioAccessContextHolder.current.value != null) OptioPushTokenBridge.registerCurrent(operationsApi)
    }
    // Called on every recomposition, with darkIcons always true.
    ConfigureSystemBars(darkIcons = true)

    // Reading the derived state here subscribes App to the stack, so each navigate, resetTo or
    // back recomposes this function.
    val screen = navigator.currentScreen.value
    // AppScreenContent returns a function that is later called with the route. switchProfiles
    // drops the profile whose id matches the active session. For example, with saved A and B and A
    // active, only B is offered; with no session every saved profile stays.
    val content = AppScreenContent(
        isDesktop = isDesktop,
        navigator = navigator,
        scope = scope,
        operationsApi = operationsApi,
        synchronizedCurrentUser = bootstrapState.bootstrap?.currentUser,
        switchProfiles = savedProfiles.value.filter { it.id != accessContext.value?.profileId },
        savedSessionValidation = savedSessionValidation,
        authApi = authApi,
        windowManager = windowManager,
        sessionExpiredNotice = sessionExpiredNotice,
        savedProfiles = savedProfiles,
        activeSavedCredentials = activeSavedCredentials,
        pinUnlockTarget = pinUnlockTarget,
        biometricConsentTarget = biometricConsentTarget,
        biometricConsentError = biometricConsentError,
        postLoginPermissionStep = postLoginPermissionStep,
        appStartedAt = appStartedAt,
    )
    // Rebuilt on each recomposition. The same logout is given to the PIN screen's end-session
    // button and to the mobile shell.
    val onLogout = logoutAction(
        scope = scope,
        authApi = authApi,
        operationsApi = operationsApi,
        navigator = navigator,
        isDesktop = isDesktop,
        activeSavedCredentials = activeSavedCredentials,
        pinUnlockTarget = pinUnlockTarget,
        postLoginPermissionStep = postLoginPermissionStep,
        savedProfiles = savedProfiles,
    )

    MaterialTheme {
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // A 28 dp strip in the window colour is drawn only when content runs under the title
            // bar; otherwise nothing is added above the content.
            if (platform.isTitleBarEdgeToEdge) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(28.dp).background(WINDOW_TITLE_BAR_COLOR),
                    contentAlignment = Alignment.Center,
                ) {
                    // A font name such as X loads the bundled resource fonts/X-Regular.ttf, while
                    // a null name leaves the default font family.
                    Text(
                        text = platform.desktopAppDisplayName,
                        color = Color.White,
                        fontSize = 13.sp,
                        fontFamily = platform.desktopPlatformMenuFontFamily?.let { name ->
                            FontFamily(Font(resource = "fonts/$name-Regular.ttf"))
                        },
                    )
                }
            }
            Box(modifier = Modifier.fillMaxSize()) {
                val forcedPolicy = forcedUpdatePolicy.value
                val pinTarget = pinUnlockTarget.value
                val pendingOpen = pushRequests.pending
                // Branch order is priority. A forced update hides everything else, and a PIN
                // unlock hides even the splash. For example, with both a policy and a PIN target
                // set, only ForcedUpdateScreen is shown.
                when {
                    forcedPolicy != null -> ForcedUpdateScreen(forcedPolicy)
                    // A successful unlock opens the profile stored in the PIN target through the
                    // same flow as a normal sign-in.
                    pinTarget != null -> PinUnlockScreen(
                        target = pinTarget,
                        onUnlocked = {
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
                                profile = pinTarget.profile,
                            )
                        },
                        onEndSession = onLogout,
                    )
                    // The splash resets the stack instead of pushing, so back can never return to
                    // the splash.
                    screen == Screen.Splash -> SplashScreen(onFinished = { navigator.resetTo(Screen.Onboarding) })
                    // A push open is shown only while signed in. Without a session it stays
                    // pending and appears once a session exists, unless a branch above wins first.
                    pendingOpen != null && accessContext.value != null -> {
                        // Keyed on the open, so the token is taken when this open first shows and
                        // is kept until a different pending open arrives.
                        val tokenAtOpen = remember(pendingOpen) { accessContext.value?.token }
                        // isCurrent is true only while this same open is still pending and the
                        // session token is unchanged, so a result that arrives after a logout, a
                        // switch or a consume can be told apart. onClose consumes exactly this
                        // open.
                        PushTargetScreen(
                            eventId = pendingOpen.eventId,
                            api = operationsApi,
                            isCurrent = {
                                OptioPushTokenBridge.opens.pending() == pendingOpen &&
                                    OptioAccessContextHolder.current.value?.token == tokenAtOpen
                            },
                            onClose = { OptioPushTokenBridge.opens.consume(pendingOpen) },
                        )
                    }
                    // Only mobile wraps the main module routes in the shell, and desktop draws
                    // them bare. The !! cannot fail because the guard checked mainProfile on the
                    // same screen value.
                    !isDesktop && screen.mainProfile() != null -> MobileOperationsShell(
                        profile = screen.mainProfile()!!,
                        moduleTitle = moduleTitle(screen),
                        colors = OptioLightThemeColors,
                        operationsApi = operationsApi,
                        onSessionExpired = {
                            handleExpiredSession(navigator, sessionExpiredNotice, pinUnlockTarget, activeSavedCredentials, savedProfiles)
                        },
                        onLogout = onLogout,
                    ) { content(screen) }
                    else -> content(screen)
                }
                // Drawn after the when, so the Box stacks this dialog above whichever branch was
                // chosen, even the forced update screen.
                biometricConsentTarget.value?.let {
                    // The progress flag is set before the coroutine starts, so the dialog shows
                    // progress at once. A fresh EnableBiometricsAction is built for each tap, and
                    // dismissing only clears the target.
                    BiometricConsentDialog(
                        onEnable = {
                            biometricConsentInProgress.value = true
                            val enable = EnableBiometricsAction(
                                activeSavedCredentials = activeSavedCredentials,
                                pinUnlockTarget = pinUnlockTarget,
                                savedProfiles = savedProfiles,
                                biometricConsentTarget = biometricConsentTarget,
                                biometricConsentError = biometricConsentError,
                                biometricConsentInProgress = biometricConsentInProgress,
                            )
                            scope.launch { enable() }
                        },
                        inProgress = biometricConsentInProgress.value,
                        error = biometricConsentError.value,
                        onDismiss = { biometricConsentTarget.value = null },
                    )
                }
                // onNext stores the step PermissionPrompt hands back, and a null step removes the
                // prompt.
                postLoginPermissionStep.value?.let { step ->
                    PermissionPrompt(step = step, onNext = { postLoginPermissionStep.value = it })
                }
                // The blocking overlay is drawn only on desktop; on mobile this root never shows
                // it, whatever the operation state.
                if (isDesktop && operationState.blocksInteraction) {
                    BlockingLoadingOverlay(message = operationState.message)
                }
            }
        }
    }
}

/**
 * Returns a profile for exactly the three main routes that routeFor builds, and null for every
 * other route.
 */
private fun Screen.mainProfile(): UserProfile? = when (this) {
    is Screen.DistributorMain -> profile
    is Screen.ProducerMain -> profile
    is Screen.StoreMain -> profile
    else -> null
}

/**
 * Anything that is not Producer or Store gets the Distributor title. The caller passes only main
 * routes, so in practice this means DistributorMain.
 */
private fun moduleTitle(screen: Screen): String = when (screen) {
    is Screen.ProducerMain -> localizedUiText("Производитель", "Өндіруші", "Producer", "Üretici")
    is Screen.StoreMain -> localizedUiText("Торговая точка", "Сауда нүктесі", "Retail outlet", "Satış noktası")
    else -> localizedUiText("Дистрибьютор", "Дистрибьютор", "Distributor", "Distribütör")
}
