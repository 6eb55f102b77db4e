/*
 * Turns biometric unlock on and reports the outcome through Compose state: a failure message goes
 * to biometricConsentError, and the in-progress flag is cleared afterwards.
 */
package kz.torvelia.optio_tech

import kz.torvelia.core.i18n.localizedUiText

internal class EnableBiometricsAction(
    private val activeSavedCredentials: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val pinUnlockTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val savedProfiles: androidx.compose.runtime.MutableState<List<kz.torvelia.core.utils.model.data.UserProfile>>,
    private val biometricConsentTarget: androidx.compose.runtime.MutableState<kz.torvelia.auth.api.SavedLoginCredentials?>,
    private val biometricConsentError: androidx.compose.runtime.MutableState<String?>,
    private val biometricConsentInProgress: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Always asks to enable; unlike ChangeBiometricUnlockAction, this class consumes the
        // Result here rather than returning it.
        val result = changeBiometricUnlock(activeSavedCredentials, pinUnlockTarget, savedProfiles, biometricConsentTarget, biometricConsentError, true)
        // On failure the exception message is shown, or, when that message is null, a fallback
        // text that localizedUiText picks from four translations; success leaves any earlier error
        // text untouched.
        result.exceptionOrNull()?.let { biometricConsentError.value = it.message ?: localizedUiText("Не удалось включить биометрию.", "Биометрияны қосу мүмкін болмады.", "Could not enable biometrics.", "Biyometri etkinleştirilemedi.") }
        // Cleared after success and failure alike, so the consent UI leaves its busy state either
        // way.
        biometricConsentInProgress.value = false
    }
}
