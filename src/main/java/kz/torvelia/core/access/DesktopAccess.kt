/*
 * Role rules: field roles work from the mobile app only, and owners and admins manage the
 * organization's access.
 */
package kz.torvelia.core.access

import kz.torvelia.core.utils.model.data.UserProfile

private val FIELD_ROLES = setOf("AGENT", "DRIVER")
private val ORGANIZATION_MANAGER_ROLES = setOf("OWNER", "ADMIN")

fun canUseDesktopApp(profile: UserProfile): Boolean = profile.role.uppercase() !in FIELD_ROLES

/** A missing profile manages nothing. */
fun UserProfile?.canManageOrganizations(): Boolean = this?.role?.uppercase() in ORGANIZATION_MANAGER_ROLES
