/*
 * Biometric unlock. The desktop has no biometric device: it is not supported, has no label, and
 * every authentication fails with a message saying so.
 */
package kz.torvelia.auth.api

import kz.torvelia.core.i18n.localizedUiText

object BiometricAuth {
    val isSupported: Boolean = false
    val label: String = ""

    /** Fails on the desktop; [reason] is what a device prompt would show. */
    suspend fun authenticate(reason: String): Result<Unit> = Result.failure(
        UnsupportedOperationException(
            localizedUiText(
                ru = "Биометрия недоступна на этом устройстве.",
                kk = "Бұл құрылғыда биометрия қолжетімсіз.",
                en = "Biometrics are not available on this device.",
                tr = "Bu cihazda biyometri kullanılamıyor.",
            ),
        ),
    )
}
