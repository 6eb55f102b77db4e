/*
 * Session expiry: the exception a 401 answer turns into, and the process-wide flow on which every
 * such expiry is emitted for App to collect.
 */
package kz.torvelia.core.operations

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kz.torvelia.auth.api.OptioAccessContextHolder
import kz.torvelia.core.i18n.localizedUiText

/** The backend rejected [token] (null when the request carried none) as unknown or expired. */
class OptioSessionExpiredException(val token: String?) : Exception(
    localizedUiText(
        ru = "Сессия истекла. Войдите снова.",
        kk = "Сессия мерзімі өтті. Қайта кіріңіз.",
        en = "The session has expired. Please sign in again.",
        tr = "Oturumun süresi doldu. Lütfen tekrar giriş yapın.",
    ),
) {
    /** True only when the rejected token is the token of the current access context. */
    fun appliesToCurrentSession(): Boolean = token != null && token == OptioAccessContextHolder.current.value?.token
}

object OptioSessionEvents {
    private val expiredEvents = MutableSharedFlow<OptioSessionExpiredException>(extraBufferCapacity = 16)
    val expired: SharedFlow<OptioSessionExpiredException> = expiredEvents.asSharedFlow()

    internal fun emit(exception: OptioSessionExpiredException) {
        expiredEvents.tryEmit(exception)
    }
}
