/*
 * Turns switchAccount into a callable that needs only the chosen UserProfile, so UI code can pass
 * one value where a (UserProfile) -> Unit is expected. The remaining thirteen inputs are fixed
 * when the object is built, so isDesktop and appStartedAt keep their construction-time values on
 * every call. The MutableState holders are shared by reference with the creator.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kz.torvelia.auth.api.LatestSavedSessionValidation
import kz.torvelia.auth.api.OptioAuthApi
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.utils.model.data.UserProfile
import kz.torvelia.navigation.navigation.AppNavigator

private class AppSwitchAccountActionB(
    private val navigator: AppNavigator,
    private val activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    private val scope: CoroutineScope,
    private val savedProfiles: MutableState<List<UserProfile>>,
    private val pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    private val sessionExpiredNotice: MutableState<String?>,
    private val savedSessionValidation: LatestSavedSessionValidation,
    private val authApi: OptioAuthApi,
    private val isDesktop: Boolean,
    private val operationsApi: OptioOperationsApi,
    private val biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    private val biometricConsentError: MutableState<String?>,
    private val postLoginPermissionStep: MutableState<PostLoginPermissionStep?>,
    private val appStartedAt: Long,
) : (UserProfile) -> Unit {
    override fun invoke(profile: UserProfile) {
        // The profile is the only input that varies per call. Names keep the same-typed holders in
        // place: activeSavedCredentials, pinUnlockTarget and biometricConsentTarget are all
        // SavedLoginCredentials holders, and sessionExpiredNotice and biometricConsentError are
        // both String holders.
        switchAccount(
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
            profile = profile,
        )
    }
}
