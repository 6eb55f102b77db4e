/*
 * One profile of a signed-in account: the user in one organization, with the role and the account
 * type (distributor, producer or store) that pick the main screen.
 */
package kz.torvelia.core.utils.model.data

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val id: String,
    val username: String? = null,
    val role: String = "",
    val accountType: String = "",
    val organizationName: String = "",
    val branchId: String? = null,
)
