/*
 * Turns a notification event id into a PushTarget through the injected loaders. It fetches the
 * notification first, then the order or visit it points at. isCurrent is checked again between
 * steps, so a result from a context that has since changed is dropped as a cancellation instead of
 * being returned. Id mismatches and unknown categories become failures.
 */
package kz.torvelia.optio_tech

import java.util.concurrent.CancellationException

import kz.torvelia.core.operations.OperationMovementDocumentDto
import kz.torvelia.core.operations.OperationVisitDto
import kz.torvelia.core.operations.UserNotificationDto

internal suspend fun loadPushTarget(
    eventId: Long,
    isCurrent: () -> Boolean,
    resolve: suspend (Long) -> Result<UserNotificationDto>,
    order: suspend (String) -> Result<OperationMovementDocumentDto>,
    visit: suspend (String) -> Result<OperationVisitDto>,
): Result<PushTarget> = try {
    fun checkCurrent() {
        if (!isCurrent()) throw CancellationException("Notification context changed")
    }
    checkCurrent()
    val event = resolve(eventId).getOrThrow().also {
        checkCurrent()
        // Rejects a response for a different notification than the one requested.
        check(it.id == eventId) { "Notification response mismatch" }
    }
    val target = when (event.category) {
        "ORDERS" -> order(event.entityId).getOrThrow().let { document ->
            PushTarget.Order(document).also {
                check(it.document.id == event.entityId) { "Notification target mismatch" }
            }
        }

        "VISITS" -> visit(event.entityId).getOrThrow().let { value ->
            PushTarget.Visit(value).also {
                check(it.visit.id == event.entityId) { "Notification target mismatch" }
            }
        }

        else -> error("Unsupported notification category")
    }
    // Checked again because the context may have changed while the target was loading.
    checkCurrent()
    Result.success(target)
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // A failure from a stale context is reported as cancellation instead.
    if (!isCurrent()) throw CancellationException("Notification context changed")
    Result.failure(error)
}
