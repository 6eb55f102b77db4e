/*
 * The auth and access backend calls: sign-in, session check, logout, the app update policy,
 * support sessions, and the lists and saves of the access admin screen.
 */
package kz.torvelia.auth.api

import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable
import kz.torvelia.core.operations.optioRequest
import kz.torvelia.optio_tech.presentation.access.EmployeeAccessAssignment

@Serializable
private data class LoginRequest(val login: String, val password: String)

@Serializable
private data class SupportSessionRequest(val code: String)

@Serializable
private data class EmployeeAccessRequest(
    val defaultBranchId: String,
    val branchIds: List<String>,
    val warehouseIds: List<String>,
    val assignedOutletIds: List<String>,
    val assignedDeliveryIds: List<String>,
)

class OptioAuthApi {
    /** Signs in without a bearer; answers one session per profile of the account. */
    suspend fun login(login: String, password: String): Result<List<SessionDto>> =
        optioRequest(method = HttpMethod.Post, path = "/api/auth/login", token = null) {
            setBody(LoginRequest(login = login, password = password))
        }

    /** Checks [token] (not necessarily the current one); fails with OptioSessionExpiredException on 401. */
    suspend fun validateSession(token: String): Result<SessionDto> =
        optioRequest(method = HttpMethod.Get, path = "/api/auth/session", token = token)

    /** Ends the current session on the backend; its token stops working. */
    suspend fun logout(): Result<Unit> =
        optioRequest<Map<String, String>>(method = HttpMethod.Post, path = "/api/auth/logout").map { }

    suspend fun appUpdatePolicy(
        platform: String,
        build: Int,
        version: String,
        includeReleaseFlags: Boolean,
    ): Result<AppUpdatePolicyDto> = optioRequest(method = HttpMethod.Get, path = "/api/app/update-policy") {
        parameter(key = "platform", value = platform)
        parameter(key = "build", value = build)
        parameter(key = "version", value = version)
        parameter(key = "includeReleaseFlags", value = includeReleaseFlags)
    }

    /** Opens the read-only session that the customer's support [code] grants. */
    suspend fun openSupportSession(code: String): Result<SessionDto> =
        optioRequest(method = HttpMethod.Post, path = "/api/support/sessions") {
            setBody(SupportSessionRequest(code = code))
        }

    suspend fun roles(): Result<List<RolePresetDto>> = optioRequest(method = HttpMethod.Get, path = "/api/access/roles")

    suspend fun employees(): Result<List<UserDto>> = optioRequest(method = HttpMethod.Get, path = "/api/access/employees")

    suspend fun branches(): Result<List<BranchDto>> = optioRequest(method = HttpMethod.Get, path = "/api/access/branches")

    suspend fun warehouses(): Result<List<WarehouseDto>> =
        optioRequest(method = HttpMethod.Get, path = "/api/access/warehouses")

    suspend fun outlets(): Result<List<CounterpartyDto>> = optioRequest(method = HttpMethod.Get, path = "/api/access/outlets")

    /** Saves the employee's branches, default branch, warehouses, outlets and deliveries. */
    suspend fun saveEmployeeAccess(userId: String, assignment: EmployeeAccessAssignment): Result<UserDto> =
        optioRequest(method = HttpMethod.Put, path = "/api/access/employees/$userId") {
            setBody(
                EmployeeAccessRequest(
                    defaultBranchId = assignment.defaultBranchId,
                    branchIds = assignment.branchIds,
                    warehouseIds = assignment.warehouseIds,
                    assignedOutletIds = assignment.assignedOutletIds,
                    assignedDeliveryIds = assignment.assignedDeliveryIds,
                ),
            )
        }
}
