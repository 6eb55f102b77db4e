/*
 * Wraps the account-switch flow as a function object taking a UserProfile, so UI code can hold a
 * single callback. It captures the navigator, coroutine scope, APIs, desktop flag and start time.
 * It also captures the shared Compose state for credentials, saved profiles, PIN unlock, biometric
 * consent, post-login permission steps and session notices. On each call it forwards all of these,
 * together with the chosen profile, to switchAccount.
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

internal class SwitchAccountAction(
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
    /**
     * Each invocation is a plain call with no state of its own, so repeated taps on the same
     * profile each reach switchAccount. The state holders are passed rather than their values, so
     * switchAccount sees their contents at call time.
     */
    override fun invoke(profile: UserProfile) {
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
