/*
 * Wraps changeBiometricUnlock as a suspending callable that takes the enabled flag and passes back
 * its Result unchanged. The five state holders are captured at construction and shared by
 * reference.
 */
package kz.torvelia.optio_tech

import androidx.compose.runtime.MutableState
import kz.torvelia.auth.api.SavedLoginCredentials
import kz.torvelia.core.utils.model.data.UserProfile

internal class AppChangeBiometricUnlockAction(
    private val activeSavedCredentials: MutableState<SavedLoginCredentials?>,
    private val pinUnlockTarget: MutableState<SavedLoginCredentials?>,
    private val savedProfiles: MutableState<List<UserProfile>>,
    private val biometricConsentTarget: MutableState<SavedLoginCredentials?>,
    private val biometricConsentError: MutableState<String?>,
    ) : suspend (Boolean) -> Result<Unit> {
    /**
     * Holds no CoroutineScope, so it runs in the caller's coroutine. The caller must check the
     * returned Result for failure.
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
