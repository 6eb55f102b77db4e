/*
 * Holds the latest device push token and forwards notification taps to the open-request queue.
 * updateToken normalises and checks incoming tokens before publishing them through a StateFlow.
 * registerCurrent and unregisterCurrent send whatever token is current to the operations API, so a
 * valid token must arrive before registration can succeed.
 */
package kz.torvelia.optio_tech

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.operations.PushDeviceRegistrationDto
import kz.torvelia.core.operations.RegisterPushDeviceRequest
import kz.torvelia.core.operations.UnregisterPushDeviceRequest

object OptioPushTokenBridge {
    internal val opens = PushOpenRequests()
    fun receiveTap(eventId: String) { opens.receive(eventId) }

    /**
     * Stays null until a token passes validation; a rejected update leaves the previous token in
     * place.
     */
    private val _token = MutableStateFlow<OptioProviderPushToken?>(null)
    val token: StateFlow<OptioProviderPushToken?> = _token.asStateFlow()

    // Tokens from unknown platforms or of unexpected length/shape are ignored.
    fun updateToken(platform: String, token: String) {
        val normalizedPlatform = platform.trim().uppercase()
        val normalizedToken = token.trim()
        // Trimming and upper-casing happen first, so " android " is accepted as ANDROID.
        if (normalizedPlatform !in setOf("ANDROID", "IOS")) return
        // Length is checked after trimming; a 19-character token or one with internal spaces is
        // dropped.
        if (normalizedToken.length !in 20..4096 || normalizedToken.any(Char::isWhitespace)) return
        _token.value = OptioProviderPushToken(normalizedPlatform, normalizedToken)
    }

    suspend fun registerCurrent(api: OptioOperationsApi): Result<PushDeviceRegistrationDto> {
        // Fails immediately, without calling the API, when no token has been accepted yet.
        val current = _token.value ?: return Result.failure(IllegalStateException("Push token is unavailable"))
        return api.registerPushDevice(
            RegisterPushDeviceRequest(
                current.platform,
                current.value,
                OptioAppVersion.build,
                OptioAppVersion.name,
                if (OptioAppVersion.environment.startsWith("qa")) "qa" else "production",
            ),
        )
    }

    suspend fun unregisterCurrent(api: OptioOperationsApi): Result<Map<String, String>> {
        // With no token, returns success with status NO_TOKEN instead of calling the API.
        val current = _token.value ?: return Result.success(mapOf("status" to "NO_TOKEN"))
        return api.unregisterPushDevice(UnregisterPushDeviceRequest(current.platform, current.value))
    }
}
