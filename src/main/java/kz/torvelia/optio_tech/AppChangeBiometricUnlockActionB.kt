/*
 * Turns changeBiometricUnlock into a suspending callable on the enabled flag and returns its
 * Result as is. Its five state holders are fixed at construction and shared by reference.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.utils.model.data.UserProfile

private class AppChangeBiometricUnlockActionB(
    private val activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    private val pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    private val savedProfiles: MutableState<List<UserProfile>>,
    private val biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    private val biometricConsentError: MutableState<String?>,
) : suspend (Boolean) -> Result<Unit> {
    /**
     * No scope is held, so the call runs in the caller's coroutine. The caller decides how to
     * handle a failed Result.
     */
    override suspend fun invoke(enabled: Boolean): Result<Unit> {
        return changeBiometricUnlock(
            activeSavedCredentials = activeSavedCredentials,
            pinUnlockTarget = pinUnlockTarget,
            savedProfiles = savedProfiles,
            biometricConsentTarget = biometricConsentTarget,
            biometricConsentError = biometricConsentError,
            enabled = enabled,
        )
    }
}
