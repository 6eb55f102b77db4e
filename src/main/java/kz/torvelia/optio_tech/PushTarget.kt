/*
 * The result of resolving a push notification: either a loaded movement document or a loaded
 * visit.
 */
package kz.torvelia.optio_tech

import kz.torvelia.core.operations.OperationMovementDocumentDto
import kz.torvelia.core.operations.OperationVisitDto

internal sealed interface PushTarget {
    data class Order(val document: OperationMovementDocumentDto) : PushTarget
    data class Visit(val visit: OperationVisitDto) : PushTarget
}
