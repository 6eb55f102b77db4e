/*
 * Wraps account switching as a function object that takes the chosen UserProfile, so a profile
 * list can call it as a (UserProfile) -> Unit callback. All collaborators, Compose state holders
 * and the start timestamp are bound once at construction, and each call forwards them together
 * with the profile.
 */
package kz.torvelia.optio_tech

import kotlinx.coroutines.CoroutineScope

internal class SwitchAccountAction(
    private val navigator: kz.torvelia.navigation.navigation.AppNavigator,
    private val activeSavedCredentials: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val scope: CoroutineScope,
    private val savedProfiles: androidx.compose.runtime.MutableState<List<kz.torvelia.core.utils.model.data.UserProfile>>,
    private val pinUnlockTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val sessionExpiredNotice: androidx.compose.runtime.MutableState<String?>,
    private val savedSessionValidation: kz.torvelia.auth.api.LatestSavedSessionValidation,
    private val authApi: kz.torvelia.auth.api.OptioAuthApi,
    private val isDesktop: Boolean,
    private val operationsApi: kz.torvelia.core.operations.OptioOperationsApi,
    private val biometricConsentTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val biometricConsentError: androidx.compose.runtime.MutableState<String?>,
    private val postLoginPermissionStep: androidx.compose.runtime.MutableState<PostLoginPermissionStep>,
    private val appStartedAt: Long,
) : (kz.torvelia.core.utils.model.data.UserProfile) -> Unit {
    /**
     * The profile goes last, after the fourteen captured values. The state holders are shared by
     * reference, so switchAccount reads and updates live state, while isDesktop and appStartedAt
     * keep the values they had when this object was built.
     */
    override fun invoke(profile: kz.torvelia.core.utils.model.data.UserProfile) {
        switchAccount(navigator, activeSavedCredentials, scope, savedProfiles, pinUnlockTarget, sessionExpiredNotice, savedSessionValidation, authApi, isDesktop, operationsApi, biometricConsentTarget, biometricConsentError, postLoginPermissionStep, appStartedAt, profile)
    }
}
