/*
 * Wraps the switchAccount function as a callable that takes one UserProfile, so a profile picker
 * can hold a single value and call it for each selection. Every other input is captured once at
 * construction, including isDesktop and appStartedAt, so they never change while this object
 * lives. The MutableState holders are shared by reference, so switchAccount works on the same
 * state objects the caller observes.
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

internal class AppSwitchAccountAction(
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
        // Named arguments matter here. activeSavedCredentials, pinUnlockTarget and
        // biometricConsentTarget share one type, as do sessionExpiredNotice and
        // biometricConsentError, so passing them by position could swap them without a compile
        // error.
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
