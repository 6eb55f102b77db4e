/*
 * The JSON shapes of the operations backend: workspace bootstrap, notifications, movement documents,
 * visits, push device registration and queued offline operations.
 */
package kz.torvelia.core.operations

import kotlinx.serialization.Serializable

@Serializable
data class OperationUserDto(val id: String, val name: String, val role: String = "", val branchId: String? = null)

@Serializable
data class OperationBranchDto(
    val id: String,
    val name: String,
    val code: String? = null,
    val city: String? = null,
    val address: String? = null,
)

@Serializable
data class OperationsBootstrapDto(
    val organizationName: String,
    val currentUser: OperationUserDto,
    val branches: List<OperationBranchDto> = emptyList(),
)

/** A notification; [category] is ORDERS or VISITS and [entityId] the document or visit it points at. */
@Serializable
data class UserNotificationDto(val id: Long, val category: String, val entityId: String)

@Serializable
data class OperationMovementDocumentItemDto(
    val productName: String,
    val quantity: Double,
    val priceTenge: Long,
    val amountTenge: Long,
)

@Serializable
data class OperationMovementDocumentDto(
    val id: String,
    val number: String,
    val type: String,
    val status: String,
    val documentDate: String,
    val counterpartyName: String,
    val warehouseName: String,
    val amountTenge: Long,
    val comment: String = "",
    val items: List<OperationMovementDocumentItemDto> = emptyList(),
)

@Serializable
data class OperationVisitDto(
    val id: String,
    val counterpartyName: String,
    val planDate: String,
    val status: String,
    val employeeName: String,
    val comment: String = "",
    val skipReason: String = "",
    val orderAmountTenge: Long = 0,
    val outstandingDebtTenge: Long = 0,
)

@Serializable
data class RegisterPushDeviceRequest(
    val platform: String,
    val token: String,
    val build: Int,
    val version: String,
    val environment: String,
)

@Serializable
data class UnregisterPushDeviceRequest(val platform: String, val token: String)

@Serializable
data class PushDeviceRegistrationDto(val id: String, val platform: String, val status: String)

/** An operation waiting in the offline queue; [payload] holds its fields as the backend reads them. */
@Serializable
data class QueuedOperation(
    val id: String,
    val type: String,
    val payload: Map<String, String> = emptyMap(),
)

/** The backend's verdict on one queued operation; [reason] explains a rejection. */
@Serializable
data class QueuedOperationResultDto(val id: String, val accepted: Boolean, val reason: String = "")
