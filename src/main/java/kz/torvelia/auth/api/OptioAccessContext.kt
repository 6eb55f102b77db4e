/*
 * The access context of the session in use (its token, profile and read-only flag) and the
 * process-wide holder that API calls read their bearer token from. Set on sign-in, cleared on
 * logout and expiry.
 */
package kz.torvelia.auth.api

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class OptioAccessContext(val token: String, val profileId: String, val readOnly: Boolean)

object OptioAccessContextHolder {
    private val context = MutableStateFlow<OptioAccessContext?>(null)
    val current: StateFlow<OptioAccessContext?> = context.asStateFlow()

    fun set(context: OptioAccessContext?) {
        this.context.value = context
    }
}
