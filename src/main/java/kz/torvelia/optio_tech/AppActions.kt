/*
 * Factories that AppScreenContent calls: each binds the shared holders and services into one of the
 * callback wrappers, so a screen receives a plain function value.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.auth.api.SessionDto
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator

/** The logout of the main screens. */
internal fun logoutAction(
    scope: CoroutineScope,
    authApi: OptioAuthApi,
    operationsApi: OptioOperationsApi,
    navigator: AppNavigator,
    isDesktop: Boolean,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    savedProfiles: MutableState<List<UserProfile>>,
): () -> Unit = LogoutAction(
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

/** The close of the desktop access-blocked screen, which ends the session. */
internal fun desktopCloseAction(
    scope: CoroutineScope,
    authApi: OptioAuthApi,
    operationsApi: OptioOperationsApi,
    navigator: AppNavigator,
    isDesktop: Boolean,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    savedProfiles: MutableState<List<UserProfile>>,
): () -> Unit = AppLogoutAction(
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

/** The profile switch of the main screens. */
internal fun profileChosenAction(
    navigator: AppNavigator,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    scope: CoroutineScope,
    savedProfiles: MutableState<List<UserProfile>>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    sessionExpiredNotice: MutableState<String?>,
    savedSessionValidation: LatestSavedSessionValidation,
    authApi: OptioAuthApi,
    isDesktop: Boolean,
    operationsApi: OptioOperationsApi,
    biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    biometricConsentError: MutableState<String?>,
    postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    appStartedAt: Long,
): (UserProfile) -> Unit = SwitchAccountAction(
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
    appStartedAt = appStartedAt,
)

/** The profile switch of the desktop access-blocked screen. */
internal fun desktopProfileAction(
    navigator: AppNavigator,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    scope: CoroutineScope,
    savedProfiles: MutableState<List<UserProfile>>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    sessionExpiredNotice: MutableState<String?>,
    savedSessionValidation: LatestSavedSessionValidation,
    authApi: OptioAuthApi,
    isDesktop: Boolean,
    operationsApi: OptioOperationsApi,
    biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    biometricConsentError: MutableState<String?>,
    postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    appStartedAt: Long,
): (UserProfile) -> Unit = AppSwitchAccountAction(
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
    appStartedAt = appStartedAt,
)

/** The biometric-unlock switch of the main screens. */
internal fun biometricUnlockChangeAction(
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    savedProfiles: MutableState<List<UserProfile>>,
    biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    biometricConsentError: MutableState<String?>,
): suspend (Boolean) -> Result<Unit> = AppChangeBiometricUnlockAction(
    activeSavedCredentials = activeSavedCredentials,
    pinUnlockTarget = pinUnlockTarget,
    savedProfiles = savedProfiles,
    biometricConsentTarget = biometricConsentTarget,
    biometricConsentError = biometricConsentError,
)

/** The platform console's hand-over of a read-only support session. */
internal fun platformConsoleAction(
    scope: CoroutineScope,
    navigator: AppNavigator,
    activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    sessionExpiredNotice: MutableState<String?>,
    operationsApi: OptioOperationsApi,
): (SessionDto) -> Unit = OpenReadOnlySupportSessionAction(
    scope = scope,
    navigator = navigator,
    activeSavedCredentials = activeSavedCredentials,
    pinUnlockTarget = pinUnlockTarget,
    sessionExpiredNotice = sessionExpiredNotice,
    operationsApi = operationsApi,
)
