/*
 * The operations backend calls: push device registration, notifications and their targets,
 * workspace bootstrap, queued offline operations, and a check whether the current session stands.
 */
package kz.torvelia.core.operations

import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kz.torvelia.auth.api.SessionDto

class OptioOperationsApi {
    suspend fun registerPushDevice(request: RegisterPushDeviceRequest): Result<PushDeviceRegistrationDto> =
        optioRequest(method = HttpMethod.Post, path = "/api/push/devices") { setBody(request) }

    /** Answers the backend's status: UNREGISTERED, or NOT_FOUND for an unknown device. */
    suspend fun unregisterPushDevice(request: UnregisterPushDeviceRequest): Result<Map<String, String>> =
        optioRequest(method = HttpMethod.Post, path = "/api/push/devices/unregister") { setBody(request) }

    suspend fun resolveNotification(id: Long): Result<UserNotificationDto> =
        optioRequest(method = HttpMethod.Get, path = "/api/notifications/$id")

    suspend fun getMovementDocument(id: String): Result<OperationMovementDocumentDto> =
        optioRequest(method = HttpMethod.Get, path = "/api/operations/documents/$id")

    suspend fun getVisit(id: String): Result<OperationVisitDto> =
        optioRequest(method = HttpMethod.Get, path = "/api/operations/visits/$id")

    suspend fun bootstrap(): Result<OperationsBootstrapDto> =
        optioRequest(method = HttpMethod.Get, path = "/api/operations/bootstrap")

    suspend fun sendQueuedOperation(operation: QueuedOperation): Result<QueuedOperationResultDto> =
        optioRequest(method = HttpMethod.Post, path = "/api/operations/queue") { setBody(operation) }

    /**
     * Asks the backend whether the current session still stands and calls [onSessionExpired] only
     * when it answers 401 for the token that is still current; other failures are ignored.
     */
    suspend fun requestSessionExpired(onSessionExpired: () -> Unit) {
        optioRequest<SessionDto>(method = HttpMethod.Get, path = "/api/auth/session").onFailure { error ->
            if (error is OptioSessionExpiredException && error.appliesToCurrentSession()) onSessionExpired()
        }
    }
}
