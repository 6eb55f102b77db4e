/*
 * Retries all queued offline sync work now, and reports a failure to the caller only when it is a
 * session expiry for the current session.
 */
package kz.torvelia.optio_tech

import kz.torvelia.core.operations.OfflineSyncQueue
import kz.torvelia.core.operations.OptioOperationsApi
import kz.torvelia.core.operations.OptioSessionExpiredException

suspend fun retryOfflineSyncAndCheckSession(operationsApi: OptioOperationsApi, onSessionExpired: () -> Unit) {
    runCatching { OfflineSyncQueue.retryAllNow(operationsApi) }.getOrElse { sessionError ->
        if (sessionError is OptioSessionExpiredException && sessionError.appliesToCurrentSession()) {
            onSessionExpired()
        }
    }
}
