/*
 * Signed-in profiles remembered on this computer, kept in saved-logins.json in the data folder, with
 * an optional quick-unlock PIN (salted SHA-256, never the PIN itself), the count of wrong PIN tries
 * and the biometric unlock flag.
 */
package kz.torvelia.auth.api

import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kz.torvelia.core.operations.JsonDataFile
import kz.torvelia.core.utils.model.data.UserProfile

/** [pinHash] and [pinSalt] are null when no PIN is set; [savedAt] is when the login was saved. */
@Serializable
data class SavedLoginCredentials(
    val profile: UserProfile,
    val token: String,
    val login: String,
    val pinHash: String? = null,
    val pinSalt: String? = null,
    val failedPinAttempts: Int = 0,
    val biometricUnlockEnabled: Boolean = false,
    val savedAt: Long,
)

object SavedLoginCredentialsStore {
    private val file = JsonDataFile(fileName = "saved-logins.json", itemSerializer = SavedLoginCredentials.serializer())

    fun list(): List<SavedLoginCredentials> = file.read()

    fun find(profileId: String): SavedLoginCredentials? = list().firstOrNull { it.profile.id == profileId }

    /** Stores [credentials] in place of any saved for the same profile. */
    fun save(credentials: SavedLoginCredentials) {
        file.update { saved -> saved.filterNot { it.profile.id == credentials.profile.id } + credentials }
    }

    fun remove(profileId: String) {
        file.update { saved -> saved.filterNot { it.profile.id == profileId } }
    }

    /** Sets a new PIN with a fresh salt and resets the wrong tries; null when the profile is not saved. */
    fun setPin(profileId: String, pin: String): SavedLoginCredentials? = change(profileId) {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes).toHex()
        it.copy(pinHash = pinHash(salt = salt, pin = pin), pinSalt = salt, failedPinAttempts = 0)
    }

    /** True for the right PIN (wrong tries reset to 0); a wrong PIN is counted. False when no PIN is set. */
    fun verifyPin(profileId: String, pin: String): Boolean {
        var matches = false
        change(profileId) { saved ->
            val salt = saved.pinSalt ?: return@change saved
            val hash = saved.pinHash ?: return@change saved
            matches = MessageDigest.isEqual(hash.toByteArray(), pinHash(salt = salt, pin = pin).toByteArray())
            saved.copy(failedPinAttempts = if (matches) 0 else saved.failedPinAttempts + 1)
        }
        return matches
    }

    fun clearPin(profileId: String): SavedLoginCredentials? =
        change(profileId) { it.copy(pinHash = null, pinSalt = null, failedPinAttempts = 0) }

    fun setBiometricUnlockEnabled(profileId: String, enabled: Boolean): SavedLoginCredentials? =
        change(profileId) { it.copy(biometricUnlockEnabled = enabled) }

    /** Rewrites the profile's saved credentials; answers the new value, null when none are saved. */
    private fun change(profileId: String, transform: (SavedLoginCredentials) -> SavedLoginCredentials): SavedLoginCredentials? {
        var changed: SavedLoginCredentials? = null
        file.update { saved ->
            saved.map { if (it.profile.id == profileId) transform(it).also { result -> changed = result } else it }
        }
        return changed
    }

    private fun pinHash(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray()).toHex()

    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
}
