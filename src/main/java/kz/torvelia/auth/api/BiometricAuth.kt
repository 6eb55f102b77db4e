/*
 * Biometric unlock through the sensor that the host installs. The desktop has no biometric device
 * and installs none: then it is not supported, has no label, and every authentication fails with a
 * message saying so. The phone-host stand-in in stubs/ installs one.
 */
package kz.torvelia.auth.api

import kz.torvelia.core.i18n.localizedUiText

/** A host's biometric sensor: its label and its prompt, which succeeds when the user is recognised. */
interface BiometricSensor {
    val label: String

    suspend fun authenticate(reason: String): Result<Unit>
}

object BiometricAuth {
    @Volatile
    private var sensor: BiometricSensor? = null

    /** Called by a host that has a sensor, before the app starts. */
    fun installSensor(sensor: BiometricSensor) {
        this.sensor = sensor
    }

    val isSupported: Boolean get() = sensor != null
    val label: String get() = sensor?.label ?: ""

    /** Asks the installed sensor; fails without one. [reason] is what the prompt shows. */
    suspend fun authenticate(reason: String): Result<Unit> = sensor?.authenticate(reason) ?: Result.failure(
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
