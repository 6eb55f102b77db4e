/*
 * Binds the credential, profile and biometric-consent state holders into one object, so callers
 * only supply the on/off flag.
 */
package kz.torvelia.optio_tech

internal class ChangeBiometricUnlockAction(
    private val activeSavedCredentials: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val pinUnlockTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val savedProfiles: androidx.compose.runtime.MutableState<List<kz.torvelia.core.utils.model.data.UserProfile>>,
    private val biometricConsentTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val biometricConsentError: androidx.compose.runtime.MutableState<String?>,
) {
    /**
     * Suspends, so it must run in a coroutine; the Result from changeBiometricUnlock is returned
     * as is, which leaves failure handling to the caller.
     */
    suspend operator fun invoke(enabled: Boolean): Result<Unit> {
        return changeBiometricUnlock(activeSavedCredentials, pinUnlockTarget, savedProfiles, biometricConsentTarget, biometricConsentError, enabled)
    }
}
