/*
 * The JSON shapes of the auth and access backend: sessions, the app update policy, and the
 * branches, warehouses, outlets, employees and role presets of the access admin screen.
 */
package kz.torvelia.auth.api

import kotlinx.serialization.Serializable
import kz.torvelia.core.utils.model.data.UserProfile

/** One signed-in profile; [readOnly] marks a support session that may not change anything. */
@Serializable
data class SessionDto(val token: String, val profile: UserProfile, val readOnly: Boolean = false)

@Serializable
data class AppUpdatePolicyDto(
    val forceUpdate: Boolean = false,
    val minimumBuild: Int = 0,
    val message: String = "",
    val updateUrl: String = "",
    val releaseFlags: Map<String, Boolean> = emptyMap(),
)

@Serializable
data class BranchDto(
    val id: String,
    val name: String,
    val city: String = "",
    val address: String = "",
    val isActive: Boolean = true,
    val activeShiftCount: Int = 0,
    val todayReceiptCount: Int = 0,
)

@Serializable
data class WarehouseDto(val id: String, val name: String, val branchName: String = "", val address: String = "")

@Serializable
data class CounterpartyDto(val id: String, val name: String, val branchName: String = "", val address: String = "")

/** An employee with the access assigned to them; [accessVersion] grows with every saved change. */
@Serializable
data class UserDto(
    val id: String,
    val name: String,
    val role: String = "",
    val phone: String = "",
    val branchId: String = "",
    val branchIds: List<String> = emptyList(),
    val warehouseIds: List<String> = emptyList(),
    val assignedOutletIds: List<String> = emptyList(),
    val assignedDeliveryIds: List<String> = emptyList(),
    val accessVersion: Long = 0,
)

@Serializable
data class RolePresetDto(
    val key: String,
    val name: String = "",
    val description: String = "",
    val isSystem: Boolean = false,
    val allowedPermissions: List<String> = emptyList(),
) {
    /** The role's name, or its key when the name is blank. */
    fun displayNameForUi(): String = name.ifBlank { key }

    fun descriptionForUi(): String = description
}
